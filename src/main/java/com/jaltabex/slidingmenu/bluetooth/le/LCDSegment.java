/*
 * Decodes a fixed-layout byte frame into a text readout for a measuring display. parseLCDData
 * copies header bytes and single flag bits from bytes 11 to 14 into fields, stores two BCD digit
 * bytes in LargeNumber, and then calls the number, function and unit builders in that order. The
 * builders read only those fields, so they give stale results unless parseLCDData has filled them
 * first. The results are left in the public string fields and interLcdNumber, and each call
 * overwrites them.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.util.Log;

public class LCDSegment {
	/**
	 * Segment patterns paired by position with segNumberValue; SEG_NUMBER_INDEX_SIZE must equal
	 * the length of both arrays (15).
	 */
	private static final int[] segNumberIndex = {
           0,         63,  6,   91, 79, 102, 109, 125,   7, 127, 111, 
         56,        121, 113, 64
	};

	private static final char[] segNumberValue = {
       '\0',  '0', '1', '2',  '3',  '4',  '5',  '6', '7',  '8',  '9',
         'L',        'E',  'F',  '-'
	};
	private static final int SEG_NUMBER_INDEX_SIZE=15;
	
	
	/**
	 * Raw header bytes, sign-extended from the frame, so a byte of 0xFF reads as -1.
	 */
	int mastech;
	int productId;
	int version;  
	
	public int switchInfo;
	public int buttonInfo;
	
	/**
	 * Reused on every parse; it holds the two BCD bytes plus the sign and three dot bits.
	 */
	LCDSegmentNumber LargeNumber=new LCDSegmentNumber();
	
	public int hold;
	/**
	 * Flag fields below hold 0 or 1 as returned by GETBIT.
	 */
	int ncv_non_contact_voltage_detection;
	int celsius;
	int fahrenheit;
	int usb;
	int relative;
	int autoPowerOffFlag;
	int hFEFlag;
	public int auto_power_off;
	
	public int ble;
	
	public int max;
	public int min;
	public int minmax;
	public int auto_range;
	public int low_battery;
	
	public int diode;
	public int speaker;
	
	public int n;
	public int u1;
	public int m1;
	public int A;
	public int F;
	
	int directCurrent;
	int alternating;
	int voltage;
	int kilo;
	int mega;
	int res;
	int frequency;
	int percent;
	
	public String stringLcdNumber;
	public String stringLcdFunction;
	public String stringLcdUnit;
	/**
	 * Numeric form of stringLcdNumber; set to 0 whenever an error text is shown.
	 */
	public double interLcdNumber;

    // Maps the seven segment bits to the displayed character, '\0' if unknown
    private char parseSegNumber(int[] SegIndex)
    {
    	int index=0;
    	int i=0;
    	for(i=0;i<7; i++)
    	{
    		// Element i becomes bit i, so SegIndex needs at least 7 entries of 0 or 1; lit
    		// segments 0, 1 and 2 give 1+2+4=7, which maps to '7'.
    		index+=SegIndex[i]<<i;
    	}
    	
    	for( i = 0; i <SEG_NUMBER_INDEX_SIZE; i++)
    	{
    		if(index == segNumberIndex[i])
    		{
    			return segNumberValue[i];
    		}
    	}
		
    	return '\0';
    }

    // 4-bit nibble number pos of data
    private int GETB4BIT(int data,int pos){return (((data)>>(4*(pos)))&0x0f);}
    // bit number pos of data
    private int GETBIT(int data,int pos){return (((data)>>(pos))&0x01);}  
    
    // Builds the display number such as " -.8888"
    private String parseLcdLabelNumber(LCDSegmentNumber segNumber)
    {
    int[] Segdigit=new int[4];
	int dotCount = 0;//if have mul dot, it is error show

	Boolean errorshow=false;
	
	String ShowString=new String();
	
	// Digits run most significant first: BCB_H 0x12 and BCB_L 0x34 give 1, 2, 3, 4; masking drops
	// sign-extension bits.
	Segdigit[0] = GETB4BIT(segNumber.BCB_H,1);
	Segdigit[1] = GETB4BIT(segNumber.BCB_H,0);
	Segdigit[2] = GETB4BIT(segNumber.BCB_L,1);
	Segdigit[3] = GETB4BIT(segNumber.BCB_L,0);

	ShowString += (segNumber.negative!=0 ?'-':' ');
	
	// A byte of -1 (0xFF) blanks its two digits; a nibble above 9 is shown as "0".
	if(segNumber.BCB_H!= -1){
		if((Segdigit[0]<=9 && Segdigit[0]>=0)){
			ShowString += Segdigit[0];
		}
		else{
			ShowString += "0";
		}
	}
	if(segNumber.dot[0] != 0){
		ShowString +=".";
		dotCount++;
	}
	
	if(segNumber.BCB_H!= -1){
		if((Segdigit[1]<=9 && Segdigit[1]>=0)){
			ShowString += Segdigit[1];
		}
		else{
			ShowString += "0";
		}
	}
	if(segNumber.dot[1] != 0){
		ShowString +=".";
		dotCount++;
	}
	
	if(segNumber.BCB_L!= -1){
		if((Segdigit[2]<=9 && Segdigit[2]>=0)){
			ShowString += Segdigit[2];
		}
		else{
			ShowString += "0";
		}
	}
	if(segNumber.dot[2] != 0){
		ShowString +=".";
		dotCount++;
	}
	if(segNumber.BCB_L!= -1){
		if((Segdigit[3]<=9 && Segdigit[3]>=0)){
			ShowString += Segdigit[3];
		}
		else{
			ShowString += "0";
		}
	}

	// These overrides run in order, so a later match replaces an earlier one; several dots end as
	// "00.00" even when both bytes are blank.
	if((segNumber.BCB_L == -1) && (segNumber.BCB_H ==-1)){		
		ShowString="0.L";
		errorshow=true;
	}
	
	if((segNumber.BCB_L == 0)&&(segNumber.BCB_H == 0)&& (ncv_non_contact_voltage_detection != 0)){
		ShowString="EF";
		errorshow=true;
	}
	
	if(ShowString.equals(".")){
		ShowString="0.L";
		errorshow=true;
	}
	
	if(dotCount>1){
		ShowString="00.00";
		errorshow=true;
	}

	if(errorshow){	
		 interLcdNumber=0;
	}
	else{
		// Example: negative set, dot[1] set, digits 1234 give "-12.34", which parses to -12.34;
		// the leading space of a positive value is accepted by Double.valueOf.
		interLcdNumber=Double.valueOf(ShowString);
	}
	return ShowString;
    }
    
    private String parseSegFunction()
    { 	
    	String ShowString=new String();	
    	
    	// The first set flag wins; voltage with alternating set yields "AC Voltage".
    	if(speaker!=0)
    		ShowString="Continuity";
    	else if(diode!=0)
    		ShowString="Diode Test";
    	else if(voltage!=0)
    		ShowString="Voltage";
    	else if(A!=0)
    		ShowString="Current" ;
    	else if(res!=0)
    		ShowString="Resistance";
    	else if(F!=0)
    		ShowString="Capacitance";
    	else if(frequency!=0)
    		ShowString="Frequency";
    	else if(celsius!=0 || fahrenheit!=0)
    		ShowString="Temperature";    	
    	else if(percent!=0)
    		ShowString="Duty Cycle";
    	else if(ncv_non_contact_voltage_detection!=0)  
    		ShowString="NCV";
    	else
    		ShowString="";  
    	if(alternating!=0)
    		ShowString="AC "+ShowString;
    	else if(directCurrent!=0)
    		ShowString="DC "+ShowString;
    	
    	// hFE replaces any function and AC/DC prefix.
    	if(hFEFlag!=0)  
    		ShowString="hFE"; 
    	
    	return ShowString;
    }
    
    private String parseSegUnit()
    {   	
    	String ShowString=new String();
    	
    	// Voltage and current take a u or m prefix (m1 with voltage gives "mV"); otherwise
    	// capacitance, then temperature or percent, then resistance or frequency with an M or k
    	// prefix (kilo with res gives "kΩ").
    	if((voltage==0) && (A==0)){
    		if(F!=0){ 		 			
    			if(n!=0)
    				ShowString="nF";
    			else if(u1!=0)
    				ShowString="uF";
    			else if(m1!=0)   			 				
    				ShowString="mF";
    			else	 				
    				ShowString="F";
    		}
    		else if((res==0) && (frequency==0)){
    			if(celsius!=0)  
    				ShowString="°C";
    			else if(fahrenheit!=0) 
    				ShowString="°F"; 
    			else if(percent!=0) 
    				ShowString="%";
    		}
    		else{	 	 			
    			if(mega!=0)
    				ShowString="M"; 
    			else if(kilo!=0) 
    				ShowString="k";
    			
    			if(res!=0)
    				ShowString+="Ω";
    			else        			
    				ShowString+="Hz";   			 			
    		}
    	}
    	else{
    		if(u1!=0)
    			ShowString="u";
    		else if(m1!=0)    			 				
    			ShowString="m";
    		
    		if(voltage!=0)
    			ShowString+="V"; 
    		else if(A!=0)
    			ShowString+="A";  
    	}
    	return ShowString;
    }
	
    public void parseLCDData(byte[] IData)
	{
		mastech = IData[3];
		// Bytes 4 and 5 form a big-endian unsigned value, e.g. 0x12, 0x34 give 4660; the frame
		// must be at least 15 bytes.
		productId = ((IData[4] & 0xff) << 8) + (IData[5] & 0xff); 

		version = IData[6];

		switchInfo = IData[7];
		
		buttonInfo= IData[8];
		if(buttonInfo!=-1){
			Log.v("segdebug1","buttonInfo:"+buttonInfo);
		}
		//LCD_DISPLAY[7-0]
	    LargeNumber.BCB_L = IData[9];
		//LCD_DISPLAY[15-8]
		LargeNumber.BCB_H = IData[10];
		//LCD_DISPLAY[23-16]
		LargeNumber.negative=GETBIT(IData[11],7);
		LargeNumber.dot[0]=GETBIT(IData[11],6);
		LargeNumber.dot[1]=GETBIT(IData[11],5);		
		LargeNumber.dot[2]=GETBIT(IData[11],4);
		max=GETBIT(IData[11],3);
		min=GETBIT(IData[11],2);
		minmax=GETBIT(IData[11],1);
		auto_range=GETBIT(IData[11],0);
		//LCD_DISPLAY[31-24]
		low_battery=GETBIT(IData[12],7);
		diode=GETBIT(IData[12],6);
		speaker=GETBIT(IData[12],5);		
		n=GETBIT(IData[12],4);
		u1=GETBIT(IData[12],3);
		m1=GETBIT(IData[12],2);
		F=GETBIT(IData[12],1); 
		A=GETBIT(IData[12],0);
		//LCD_DISPLAY[39-32]	
		directCurrent=GETBIT(IData[13],7);
		alternating=GETBIT(IData[13],6); 
		voltage=GETBIT(IData[13],5); 
		kilo=GETBIT(IData[13],4);
		mega=GETBIT(IData[13],3); 
		res=GETBIT(IData[13],2); 
		frequency=GETBIT(IData[13],1);     
		percent=GETBIT(IData[13],0);    
		//LCD_DISPLAY[47-40]
		hold=GETBIT(IData[14],7);   
		ncv_non_contact_voltage_detection=GETBIT(IData[14],6);  
		celsius=GETBIT(IData[14],5);  
		fahrenheit=GETBIT(IData[14],4); 
		usb=GETBIT(IData[14],3);
		relative=GETBIT(IData[14],2);  
		autoPowerOffFlag=GETBIT(IData[14],1); 
		hFEFlag=GETBIT(IData[14],0); 
		
        // Builders must run after every flag above is set.
        stringLcdNumber=parseLcdLabelNumber(LargeNumber);
        stringLcdFunction=parseSegFunction();
        stringLcdUnit=parseSegUnit();
        // A zero switch or button byte forces "poweroff" and an empty unit, but the number is
        // still rebuilt.
        if((switchInfo==0)||(buttonInfo==0)){
        	stringLcdUnit="";
            stringLcdFunction="poweroff";
	    }
	
	}


}
