/*
 * Builds a drawing board from a tool bar stacked above a draw panel of fixed height. Tapping a
 * shape in the tool bar places a fresh copy of it in the outer frame, with the copy's bottom-right
 * corner at the last touch-down point; the next gesture drags the copy, and releasing it below the
 * tool bar moves it into the panel. Inside the panel, a touch picks the topmost child: a touch in
 * one of its corner quarters resizes it, a touch elsewhere moves it, and corner brackets show
 * while it is held. The font button adds a text label in the current colour, and the colour block
 * opens a popup list that changes that colour. The delete button removes the newest panel child,
 * and OK saves the panel as a JPEG file. ToolBar, DrawPanel and the shape classes are inner
 * classes that use the outer view's context, drag fields and click handlers directly.
 */
package com.solrozo.app.mastech.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * scrawl view with a tool bar and a draw panel
 */
public class ScrawlView extends FrameLayout {
	private static final boolean D = true;
	private static final String TAG = "ScrawlView";

	/**
	 * Palette offered by the colour popup, in this order. ORANGE is also the starting colour of
	 * the tool bar's colour block, and so of new labels until the user picks another colour.
	 */
	private static final int RED = Color.parseColor("#e7422c");
	private static final int ORANGE = Color.parseColor("#f28930");
	private static final int YELLOW = Color.parseColor("#fddc33");
	private static final int WHITE = Color.parseColor("#ffffff");
	private static final int BLUE = Color.parseColor("#404d8d");
	private static final int GREEN = Color.parseColor("#79b63c");
	private static final int PURPLE = Color.parseColor("#684825");
	/**
	 * White with alpha 0x66, used behind the tool panel. ArcBubbleShape also paints this colour
	 * over the area under its tail.
	 */
	private static final int TOOLBAR_COLOR = Color.parseColor("#66ffffff");

	private Context context;
	private DrawPanel drawPanel;
	private ToolBar toolBar;

	// when droged from tools, set background(archor) view as dragView, and when
	// droped, set dragView = null, and add drop view to draw panel
	private View dragView = null;
	/**
	 * Position of the last ACTION_DOWN in this view's coordinates, recorded by
	 * onInterceptTouchEvent. dragInit places a new drag copy's bottom-right corner here. Both are
	 * reset to -1 after a drop.
	 */
	private float dragStartX, dragStartY;
	/**
	 * Size in pixels, not dp, shared by drag copies, dropped decorations and new labels. The same
	 * values are subtracted from the finger position so that the finger holds the copy's
	 * bottom-right corner.
	 */
	private static final int DRAG_INITIAL_WIDTH = 280;
	private static final int DRAG_INITIAL_HEIGHT = 160;

	/**
	 * Title text over a 50dp panel holding three sections: the font and colour controls, the shape
	 * palette and the OK and delete buttons.
	 */
	class ToolBar extends LinearLayout {
		private static final boolean D = true;
		private static final String TAG = "ToolBar";

		private TextView titleBar;
		private LinearLayout toolPanel;
		private static final int TITLE_BAR_PADDING_HORIZONTAL = 20;
		private static final int TITLE_BAR_PADDING_VERTICAL = 10;
		private ColorBlock colorBar;

		public ToolBar(Context context) {
			super(context);

			titleBar = new TextView(context);
			titleBar.setPadding(
					(int) convertDpToPixel(TITLE_BAR_PADDING_HORIZONTAL, context),
					(int) convertDpToPixel(TITLE_BAR_PADDING_VERTICAL, context),
					(int) convertDpToPixel(TITLE_BAR_PADDING_HORIZONTAL, context),
					(int) convertDpToPixel(TITLE_BAR_PADDING_VERTICAL, context));
			titleBar.setTextColor(Color.GRAY);
			titleBar.setText(R.string.file_tools);

			toolPanel = new LinearLayout(context);
			toolPanel.setOrientation(LinearLayout.HORIZONTAL);
			toolPanel.setBackgroundColor(TOOLBAR_COLOR);
			setUpPanel(context, toolPanel);

			setOrientation(LinearLayout.VERTICAL);
			addView(titleBar, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(toolPanel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int) convertDpToPixel(50, context)));
		}

		/**
		 * Splits the panel into three weighted sections separated by 1dp black dividers. The
		 * weights are 1, 1.2 and 1, so of 3.2 units the shape section takes 1.2 (37.5%) of the
		 * width left after the dividers.
		 */
		private void setUpPanel(Context context, LinearLayout panel) {

			// set up font & color panel
			LinearLayout fontAndColorPanel = new LinearLayout(context);
			fontAndColorPanel.setOrientation(LinearLayout.HORIZONTAL);
			fontAndColorPanel.setPadding(
					(int) convertDpToPixel(20, context),
					(int) convertDpToPixel(10, context),
					(int) convertDpToPixel(20, context),
					(int) convertDpToPixel(10, context));
			setUpFontAndColorPanel(context, fontAndColorPanel);

			// set up shap panel
			LinearLayout shapePanel = new LinearLayout(context);
			shapePanel.setOrientation(LinearLayout.VERTICAL);
			shapePanel.setPadding((int) convertDpToPixel(20, context),
					(int) convertDpToPixel(8, context),
					(int) convertDpToPixel(20, context),
					(int) convertDpToPixel(8, context));
			setUpShapePanel(context, shapePanel);

			// set up button panel
			LinearLayout buttonPanel = new LinearLayout(context);
			buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
			buttonPanel.setPadding(
					(int) convertDpToPixel(20, context),
					(int) convertDpToPixel(10, context),
					(int) convertDpToPixel(20, context),
					(int) convertDpToPixel(10, context));

			// These params objects are also reused for the OK and delete buttons inside
			// buttonPanel. Those two split their row 1 to 1.2 in the same way.
			LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			panelParams.weight = 1f;
			LinearLayout.LayoutParams shapePanelParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			shapePanelParams.weight = 1.2f;

			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
					(int) convertDpToPixel(1, context),
					LinearLayout.LayoutParams.MATCH_PARENT);

			TextView okButton = new TextView(context);
			okButton.setTextColor(0xffffffff);
			okButton.setGravity(Gravity.CENTER);
			okButton.setText(R.string.main_activity_ok);
			okButton.setTextSize(8);
			buttonPanel.addView(okButton, panelParams);

			TextView del = new TextView(context);
			del.setTextColor(0xffffffff);
			del.setGravity(Gravity.CENTER);
			del.setText(R.string.file_del);
			del.setTextSize(8);
			buttonPanel.addView(del, shapePanelParams);

			panel.addView(fontAndColorPanel, panelParams);

			View divider1 = new View(context);
			divider1.setBackgroundColor(0xff000000);// black
			panel.addView(divider1, dividerParams);
			panel.addView(shapePanel, shapePanelParams);

			View divider2 = new View(context);
			divider2.setBackgroundColor(0xff000000);
			panel.addView(divider2, dividerParams);
			panel.addView(buttonPanel, panelParams);

			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onOKClick(v);
				}
			});

			del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeleteClick(v);
				}
			});
		}

		/**
		 * colorBar is null only until setUpFontAndColorPanel has run in the constructor. Until
		 * then a colour change is ignored.
		 */
		public void onColorChanged(int color) {
			if (null == colorBar)
				return;

			colorBar.setBlockColor(color);
		}

		/**
		 * Read by onLabelAdded and onColorBlockClick. It falls back to ORANGE, the same colour the
		 * block starts with.
		 */
		public int getColorBarInt() {
			if (null == colorBar)
				return ORANGE;

			return colorBar.getBlockColor();
		}

		/**
		 * The font icon has a fixed size of 80x80 pixels, and the colour block fills the rest of
		 * the row after a 10dp margin.
		 */
		private void setUpFontAndColorPanel(Context context, LinearLayout panel) {
			panel.setGravity(Gravity.CENTER_VERTICAL);
			// A
			FontIcon fontIcon = new FontIcon(context);
			panel.addView(fontIcon, new LinearLayout.LayoutParams(80, 80));
			fontIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFontClick(v);
				}
			});
			ColorBlock colorBlock = new ColorBlock(context);

			LinearLayout.LayoutParams colorBlockParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			colorBlockParams.leftMargin = (int) convertDpToPixel(10, context);
			panel.addView(colorBlock, colorBlockParams);
			colorBlock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onColorBlockClick(v);

				}
			});
			// Kept so that onColorChanged and getColorBarInt read and write this block's colour.
			colorBar = colorBlock;
		}

		/**
		 * Two rows of four shapes, each with an equal weight. Clicking any of them starts a drag
		 * of a new instance of the same class (see Shape.onClick).
		 */
		private void setUpShapePanel(Context context, LinearLayout panel) {
			LinearLayout shapePanelRowOne = new LinearLayout(context);
			LinearLayout shapePanelRowTwo = new LinearLayout(context);

			LinearLayout.LayoutParams shapePanelRowParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			shapePanelRowParams.weight = 1f;
			panel.addView(shapePanelRowOne, shapePanelRowParams);
			panel.addView(shapePanelRowTwo, shapePanelRowParams);

			LinearLayout.LayoutParams shapeParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT);
			shapeParams.weight = 1f;
			shapePanelRowOne.addView(new LineShape(context), shapeParams);
			shapePanelRowOne.addView(new FatArrowShape(context), shapeParams);
			shapePanelRowOne.addView(new WindingArrowShape(context), shapeParams);
			shapePanelRowOne.addView(new OvalBubbleShape(context), shapeParams);

			shapePanelRowTwo.addView(new ThinArrowShape(context), shapeParams);
			shapePanelRowTwo.addView(new TriangleShape(context), shapeParams);
			shapePanelRowTwo.addView(new MarkShape(context), shapeParams);
			shapePanelRowTwo.addView(new ArcBubbleShape(context), shapeParams);
		}
	}

	class DrawPanel extends FrameLayout {
		public DrawPanel(Context context) {
			super(context);
		}

		/**
		 * Distance in pixels. A resize stops when the finger comes within this distance of the
		 * opposite edge, so a corner cannot be dragged past it or collapse the child.
		 */
		private final static float TOUCH_THRESHOLD = 50;

		/**
		 * The child being moved or resized during the current gesture. It is null between
		 * gestures, and handleMove then does nothing.
		 */
		private View touchChildView;
		private float touchX, touchY;
		// touch in left top
		private boolean dragLeftTop;
		// touch in right top
		private boolean dragRightTop;
		// touch in right bottom
		private boolean dragRightBottom;
		// touch in left bottom
		private boolean dragLeftBottom;

		/**
		 * Clearing both flags, which the Shape constructor's click listener turns on, keeps the
		 * decoration from taking touches itself. Its touches then reach this panel's onTouchEvent,
		 * which moves and resizes it. The margins are in the panel's coordinates.
		 */
		void addDecor(View deco, int startX, int startY) {
			LayoutParams params = new LayoutParams(DRAG_INITIAL_WIDTH,
					DRAG_INITIAL_HEIGHT);
			params.gravity = Gravity.START;
			params.leftMargin = startX;
			params.topMargin = startY;
			deco.setClickable(false);
			deco.setLongClickable(false);
			this.addView(deco, params);
		}

		/**
		 * Returning true for every action keeps the rest of the gesture coming to this panel, even
		 * when the down touch hit no child.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				handleDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handleUpAndCancel(x, y);
				break;
			}
			return true;
		}

		/**
		 * The four corner flags are cleared only in handleUpAndCancel, so each gesture starts with
		 * all of them false.
		 */
		private void handleDown(float x, float y) {
			touchX = x;
			touchY = y;

			// onTouch event order is
			// lower_index---onTouchEvent----->higher
			// so when trying to caculate touched child view, must loop in a
			// opposite order (from high index to low index).
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);

				int left = child.getLeft();
				int top = child.getTop();
				int width = child.getWidth();
				int height = child.getHeight();
				int right = left + width;
				int bottom = top + height;

				if (x < left || x > right || y < top || y > bottom) {
					continue;
				}
				// Each corner zone is a quarter of the width by a quarter of the height. For
				// example, a child at left 100, top 50 with size 280x160 has its left-top zone at
				// x in [100,170) and y in [50,90). A touch inside the child but in no zone leaves
				// every flag false, which means a plain move.
				if (x >= left && x < (left + width / 4f) && y >= top
						&& y < (top + height / 4f)) {
					dragLeftTop = true;
				} else if (x > (right - width / 4f) && x <= right && y >= top
						&& y < (top + height / 4f)) {
					dragRightTop = true;
				} else if (x > (right - width / 4f) && x <= right
						&& y > (bottom - height / 4f) && y <= bottom) {
					dragRightBottom = true;
				} else if (x >= left && x < (left + width / 4f)
						&& y > (bottom - height / 4f) && y <= (bottom)) {
					dragLeftBottom = true;
				}

				touchChildView = child;
				if (child instanceof Shape) {
					Shape shape = (Shape) child;
					shape.setActive(true);
				}
				if (touchChildView instanceof TextViewPlus) {
					((TextViewPlus) touchChildView).setActive(true);
				}
				break;
			}
		}

		private void handleMove(float x, float y) {
			if (null == touchChildView)
				return;

			// The delta is taken from the previous event, and the stored position is then updated,
			// so each move adds only its own step.
			float deltaX = x - touchX;
			float deltaY = y - touchY;

			touchX = x;
			touchY = y;

			int top = touchChildView.getTop();
			int left = touchChildView.getLeft();
			int right = left + touchChildView.getWidth();
			int bottom = top + touchChildView.getHeight();

			LayoutParams params = (LayoutParams) touchChildView.getLayoutParams();

			// For the left-top corner, moving right or down shrinks the child, and the margins
			// snap its top-left corner to the finger while its right and bottom edges stay put.
			// The compound assignments truncate toward zero: a width of 280 with deltaX 3.7
			// becomes (int) 276.3, which is 276.
			if (dragLeftTop) {
				if (touchX > right - TOUCH_THRESHOLD || touchY > bottom - TOUCH_THRESHOLD)
					return;
				if (deltaX > 0)
					params.width -= Math.abs(deltaX);
				else
					params.width += Math.abs(deltaX);

				if (deltaY > 0)
					params.height -= Math.abs(deltaY);
				else
					params.height += Math.abs(deltaY);

				params.leftMargin = (int) touchX;
				params.topMargin = (int) touchY;
			} else if (dragRightTop) {
				if (touchX < left + TOUCH_THRESHOLD || touchY > bottom - TOUCH_THRESHOLD)
					return;
				if (deltaX > 0)
					params.width += Math.abs(deltaX);
				else
					params.width -= Math.abs(deltaX);

				if (deltaY > 0)
					params.height -= Math.abs(deltaY);
				else
					params.height += Math.abs(deltaY);

				// The top margin follows the finger, so the top edge moves while the bottom stays.
				params.topMargin = (int) touchY;
			} else if (dragRightBottom) {
				// Only the size changes here and the margins are left alone, so the top-left
				// corner stays fixed.
				if (touchX < left + TOUCH_THRESHOLD || touchY < top + TOUCH_THRESHOLD)
					return;
				if (deltaX > 0)
					params.width += Math.abs(deltaX);
				else
					params.width -= Math.abs(deltaX);

				if (deltaY > 0)
					params.height += Math.abs(deltaY);
				else
					params.height -= Math.abs(deltaY);
			} else if (dragLeftBottom) {
				if (touchX > right - TOUCH_THRESHOLD || touchY < top + TOUCH_THRESHOLD)
					return;
				if (deltaX > 0)
					params.width -= Math.abs(deltaX);
				else
					params.width += Math.abs(deltaX);

				if (deltaY > 0)
					params.height += Math.abs(deltaY);
				else
					params.height -= Math.abs(deltaY);

				// The left margin follows the finger, so the left edge moves while the right stays.
				params.leftMargin = (int) touchX;
			} else {
				// Plain move: both margins shift by the step, truncated to whole pixels.
				int leftMargin = (int) (params.leftMargin + deltaX);
				int topMargin = (int) (params.topMargin + deltaY);
				params.leftMargin = leftMargin;
				params.topMargin = topMargin;
			}

			// Keeps the child inside the panel. For example, with a panel 720 pixels wide and a
			// child 280 pixels wide, leftMargin is held within [0,440]. The width used is the
			// child's laid-out width from before this event.
			params.leftMargin = Math.max(0, Math.min(params.leftMargin,
					getWidth() - touchChildView.getWidth()));
			params.topMargin = Math.max(0, Math.min(params.topMargin,
					getHeight() - touchChildView.getHeight()));

			// START gravity makes the margins count from the panel's left edge.
			params.gravity = Gravity.START;
			touchChildView.setLayoutParams(params);
		}

		/**
		 * Hides the corner brackets and clears every piece of gesture state, so the next down
		 * touch starts with no child and no corner.
		 */
		private void handleUpAndCancel(float x, float y) {
			if (null == touchChildView)
				return;

			if (touchChildView instanceof Shape) {
				Shape shape = (Shape) touchChildView;
				shape.setActive(false);
			}

			if (touchChildView instanceof TextViewPlus)
				((TextViewPlus) touchChildView).setActive(false);
			dragLeftTop = false;
			dragRightTop = false;
			dragRightBottom = false;
			dragLeftBottom = false;
			touchChildView = null;
			touchX = -1;
			touchY = -1;
		}

		/**
		 * Turning the cache off first discards any earlier capture, so the returned bitmap
		 * reflects the current children and background.
		 */
		public Bitmap toBitmap() {
			this.setDrawingCacheEnabled(false);
			if (!this.isDrawingCacheEnabled()) {
				this.setDrawingCacheEnabled(true);
			}
			this.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			return this.getDrawingCache(true);
		}

		/**
		 * The label starts at the panel's top-left corner with the default decoration size. It
		 * uses TextViewPlus so that it can show corner brackets while it is held, like the shapes
		 * do.
		 */
		public void onLabelAdded(String text) {
			TextViewPlus textView = new TextViewPlus(context);
			textView.setText(text);
			textView.setTextColor(toolBar.getColorBarInt());
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(10, 10, 10, 10);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					DRAG_INITIAL_WIDTH, DRAG_INITIAL_HEIGHT);
			params.gravity = Gravity.START;
			addView(textView, params);
		}
	}

	/**
	 * Stacks the tool bar over the draw panel in a vertical layout. The panel is 300dp tall, and
	 * the stack is the first child of this frame, which is what onInterceptTouchEvent relies on
	 * when it converts drop positions.
	 */
	public ScrawlView(Context context) {
		super(context);
		this.context = context;

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		toolBar = new ToolBar(context);
		ll.addView(toolBar);

		drawPanel = new DrawPanel(context);
		ll.addView(drawPanel, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) convertDpToPixel(300, context)));

		addView(ll, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Items in the panel are drawn over this background, and toBitmap captures both.
	 */
	public void setScrawlBackground(Bitmap bmp) {
		if (null == drawPanel)
			return;

		drawPanel.setBackgroundDrawable(new BitmapDrawable(bmp));
	}

	public boolean isToolBarVisible() {
		return toolBar != null && toolBar.getVisibility() == VISIBLE;
	}

	/**
	 * Hiding uses INVISIBLE, so the tool bar keeps its space. The draw panel does not shift, and
	 * the tool bar's bottom edge used by onInterceptTouchEvent stays the same.
	 */
	public void toogleToolBar(boolean visible) {
		if (null == toolBar)
			return;

		if (visible) {
			toolBar.setVisibility(VISIBLE);
		} else {
			toolBar.setVisibility(INVISIBLE);
		}
	}

	/**
	 * The copy is added to this outer frame, not to the panel, so it can float over the tool bar
	 * while it is dragged. For example, dragStartX 400 and dragStartY 200 give margins of 120 and
	 * 40.
	 */
	private void dragInit(View archorView) {
		dragView = archorView;
		LayoutParams params = new LayoutParams(DRAG_INITIAL_WIDTH,
				DRAG_INITIAL_HEIGHT);
		params.gravity = Gravity.START;
		params.leftMargin = (int) dragStartX - DRAG_INITIAL_WIDTH;
		params.topMargin = (int) dragStartY - DRAG_INITIAL_HEIGHT;
		this.addView(dragView, params);
	}

	/**
	 * Asks for label text in a dialog. Only OK with text adds a label; cancel does nothing.
	 */
	private void onFontClick(View v) {
		final EditText editView = new EditText(context);
		editView.setHint(R.string.file_scrawl_text_hint);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.file_scrawl_text_hint)
				.setView(editView)
				.setPositiveButton(R.string.main_activity_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String text = editView.getText().toString();
								// TextUtils.isEmpty rejects only zero-length text, so
								// whitespace-only text still becomes a label.
								if (TextUtils.isEmpty(text))
									return;
								if (null != drawPanel)
									drawPanel.onLabelAdded(text);
							}
						})
				.setNegativeButton(R.string.main_activity_cancel, null)
				.show();
	}

	/**
	 * The popup is as wide as the tapped block and ColorListView.LISTVIEW_HEIGHT pixels tall. Each
	 * row is a ColorBlock of the same size as the tapped block, and the row holding the current
	 * colour is drawn fully opaque.
	 */
	private void onColorBlockClick(View v) {
		int width = v.getWidth();
		int height = v.getHeight();

		final ColorListView colorListView = new ColorListView(context);

		colorListView.blockWidth = width;
		colorListView.blockHeight = height;
		colorListView.setActive(toolBar.getColorBarInt());

		final PopupWindow popup = new PopupWindow(colorListView, width,
				ColorListView.LISTVIEW_HEIGHT, true);

		popup.setTouchable(true);
		popup.setOutsideTouchable(true);

		popup.showAsDropDown(v);
		colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is the Integer colour from the adapter's list. Choosing it recolours
				// the tool bar block, which later labels read.
				Integer color = (Integer) parent.getItemAtPosition(position);
				toolBar.onColorChanged(color);

				popup.dismiss();
			}
		});
	}

	public void onOKClick(View v) {
		if (null == context)
			return;

		if (drawPanel == null)
			return;

		// Returns early when there is no context or panel, or when the capture gives no usable
		// bitmap.
		Bitmap bmp = drawPanel.toBitmap();
		if (null == bmp || bmp.isRecycled())
			return;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is compressed into memory at JPEG quality 70 before any file is opened.
		bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		CrashApplication.getApplication();
		// The directory comes from the application's setting config and is created when it does
		// not exist yet.
		String dirPath = CrashApplication.getSettingConfig().getDirPath();
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		// A fixed file name, so each save replaces the previous one. Any failure is logged and
		// reported with a toast.
		File fileToSaveTo = new File(dirFile, "scrawl.jpg");
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(fileToSaveTo);
			fout.write(baos.toByteArray());
			fout.flush();
			Toast.makeText(
					context,
					context.getString(R.string.file_scrawl_success_message,
							fileToSaveTo.getAbsolutePath()),
					Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.file_export_failure, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.file_export_failure, Toast.LENGTH_LONG).show();
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != fout) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The last child is the most recently added one and is drawn on top, so repeated taps undo
	 * additions in reverse order.
	 */
	private void onDeleteClick(View v) {
		if (drawPanel.getChildCount() > 0) {
			drawPanel.removeViewAt(drawPanel.getChildCount() - 1);
		} else {
			Toast.makeText(context, R.string.file_scrawl_no_more_elements_toremove,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Watches every event on its way to the children without taking them over, because it returns
	 * the superclass result. A shape click happens after its own ACTION_UP has passed through
	 * here. So dragView is still null for that tap; the next gesture drags the copy and drops it
	 * on release.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dragStartX = x;
			dragStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Keeps the copy's bottom-right corner under the finger, matching the offset used in
			// dragInit.
			if (dragView != null) {
				LayoutParams params = (LayoutParams) dragView.getLayoutParams();
				params.leftMargin = (int) x - DRAG_INITIAL_WIDTH;
				params.topMargin = (int) y - DRAG_INITIAL_HEIGHT;
				dragView.setLayoutParams(params);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (dragView != null) {
				// The copy is removed from this frame before addDecor adds it to the panel,
				// because a view can have only one parent.
				this.removeView(dragView);
				dragStartX = -1.0f;
				dragStartY = -1.0f;

				// only decorations dropped below the tool bar are added to
				// the draw panel
				if (dragView.getTop() > toolBar.getBottom()) {
					// The panel begins right at the tool bar's bottom edge in the same vertical
					// stack, so these differences are panel coordinates. For example, a tool bar
					// bottom of 150 and a copy at left 60, top 300 give margins of 60 and 150. A
					// copy released over the tool bar is simply discarded.
					int deltaX = dragView.getLeft() - toolBar.getLeft();
					int deltaY = dragView.getTop() - toolBar.getBottom();
					drawPanel.addDecor(dragView, deltaX, deltaY);
				}

				dragView = null;
			}
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Scales by the screen density divided by 160 dpi. For example, 50dp at 480 dpi gives 150
	 * pixels.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * The inverse of convertDpToPixel: 150 pixels at 480 dpi gives 50dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Drawn as three nested rectangles: a grey outer frame, a white frame and a fill in the chosen
	 * colour.
	 */
	class ColorBlock extends View {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Context context;

		/**
		 * Both frames are 2dp wide, so the colour fill is inset by 4dp on each side.
		 */
		float innerFrameWidth, outerFrameWidth;
		int color = ORANGE;
		/**
		 * The tool bar's block stays active. The popup's adapter sets each row to active only when
		 * it holds the current colour.
		 */
		boolean active = true;

		public ColorBlock(Context context) {
			super(context);
			this.context = context;

			outerFrameWidth = convertDpToPixel(2, context);
			innerFrameWidth = convertDpToPixel(2, context);
		}

		public void setBlockColor(int color) {
			this.color = color;
			invalidate();
		}

		public int getBlockColor() {
			return color;
		}

		public void active(boolean ac) {
			this.active = ac;
			invalidate();
		}

		/**
		 * For example, at 2 pixels per dp each frame is 4 pixels, so the colour rectangle starts 8
		 * pixels in from every edge. An inactive block draws its white frame and colour at alpha
		 * 0x66.
		 */
		@Override
		public void draw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			paint.setColor(Color.GRAY);
			paint.setAlpha(0xCC);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, width, height, paint);

			// draw white part
			paint.setColor(0xffffffff);
			paint.setAlpha(active ? 0xff : 0x66);
			canvas.drawRect(outerFrameWidth, outerFrameWidth, width - outerFrameWidth,
					height - outerFrameWidth, paint);

			// draw holow part
			float frameWidth = innerFrameWidth + outerFrameWidth;

			paint.setColor(color);
			paint.setAlpha(!active ? 0x66 : 0xff);
			canvas.drawRect(frameWidth, frameWidth,
					width - frameWidth, height - frameWidth, paint);
		}
	}

	/**
	 * Font Icon
	 */
	class FontIcon extends View {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Context context;

		public FontIcon(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * Draws a 1dp white outline and a bold "A" at a text size of 70 pixels. The A's baseline
		 * sits about 20 pixels above the bottom edge.
		 */
		@Override
		public void draw(Canvas canvas) {
			float w = 1;
			w = convertDpToPixel(w, context);
			paint.setStrokeWidth(w);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(70);
			paint.setFakeBoldText(true);
			canvas.drawText("A", 20 - w, getHeight() - 20 + w, paint);
		}
	}

	/**
	 * Shape View
	 */
	abstract class Shape extends View implements OnClickListener {

		/**
		 * White stroke of 1dp, used both for each shape's outline and for the corner brackets.
		 */
		protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		protected Context context;
		protected float strokeWidth;
		protected boolean active = false;
		protected Path activePath = new Path();

		/**
		 * Subclasses draw their outline in drawPlus. dragArchorView returns a new instance of the
		 * subclass, which becomes the copy that is dragged and dropped.
		 */
		abstract void drawPlus(Canvas canvas);

		abstract View dragArchorView();

		public Shape(Context context) {
			super(context);

			this.context = context;
			strokeWidth = convertDpToPixel(1, context);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			setOnClickListener(this);
		}

		/**
		 * Draws the outline first, then the brackets on top of it.
		 */
		@Override
		public void draw(Canvas canvas) {
			drawPlus(canvas);
			drawBorderWhenActive(this, canvas);
		}

		/**
		 * Draws four L-shaped brackets, one per corner, each leg a quarter of the width or height.
		 * They match the corner zones DrawPanel.handleDown uses for resizing. The view is passed
		 * in so that TextViewPlus can use its own size.
		 */
		public void drawBorderWhenActive(View view, Canvas canvas) {
			if (!active)
				return;

			int width = view.getWidth();
			int height = view.getHeight();

			activePath.reset();
			activePath.moveTo(0, height / 4f);
			activePath.rLineTo(0, -height / 4f);
			activePath.rLineTo(width / 4f, 0);
			canvas.drawPath(activePath, this.paint);
			activePath.reset();

			activePath.moveTo(width * 3 / 4f, 0);
			activePath.rLineTo(width / 4f, 0);
			activePath.rLineTo(0, height / 4f);
			canvas.drawPath(activePath, this.paint);
			activePath.reset();

			activePath.moveTo(width, height * 3 / 4f);
			activePath.rLineTo(0, height / 4f);
			activePath.rLineTo(-width / 4f, 0);
			canvas.drawPath(activePath, this.paint);
			activePath.reset();

			activePath.moveTo(width / 4f, height);
			activePath.rLineTo(-width / 4f, 0);
			activePath.rLineTo(0, -height / 4f);
			canvas.drawPath(activePath, this.paint);
		}

		public void setActive(boolean active) {
			this.active = active;
			invalidate();
		}

		/**
		 * Gives haptic feedback, logs the shape's on-screen bounds, then hands a new instance of
		 * this shape to dragInit. The bounds are only logged, not used for placement.
		 */
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

			// get drag start point
			Rect r = new Rect();
			v.getGlobalVisibleRect(r);

			if (D)
				Log.d(TAG, "global visible rect: " + r.toString());

			View dragArchor = dragArchorView();
			dragArchor.setOnLongClickListener(null);
			dragInit(dragArchor);
		}
	}

	class LineShape extends Shape {
		public LineShape(Context context) {
			super(context);
		}

		/**
		 * Draws a diagonal across a centred square. For example, a 100x60 view gives an offset of
		 * 20 and a line from (20,0) to (80,60).
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			if (width > height) {
				int offsetX = (width - height) / 2;
				canvas.drawLine(offsetX, 0, getWidth() - offsetX, getHeight(), paint);
			} else {
				int offsetY = (height - width) / 2;
				canvas.drawLine(0, offsetY, getWidth(), getHeight() - offsetY, paint);
			}
		}

		@Override
		View dragArchorView() {
			return new LineShape(this.context);
		}
	}

	class TriangleShape extends Shape {
		Path path = new Path();

		public TriangleShape(Context context) {
			super(context);
		}

		/**
		 * Draws only when the view is wider than it is tall. The triangle fills a centred square
		 * with a side equal to the height, and its base is lifted by the stroke width so the
		 * bottom edge stays inside the view.
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			float allowance = strokeWidth;

			if (width > height) {
				float offsetX = (width - height) / 2f;
				path.reset();

				path.moveTo(offsetX, height - allowance);
				path.lineTo(offsetX + height / 2f, 0);
				path.lineTo(offsetX + height, height - allowance);
				path.close();
				canvas.drawPath(path, paint);
			}
		}

		@Override
		View dragArchorView() {
			return new TriangleShape(this.context);
		}
	}

	class ThinArrowShape extends Shape {
		Path path = new Path();

		public ThinArrowShape(Context context) {
			super(context);
		}

		/**
		 * The arrow fits a centred square of side h: a shaft h/5 thick and a head whose tip sits
		 * at the square's right edge. For example, with h 60 the shaft is 12 thick starting at y
		 * 24, and the tip lands at y 24 - 12 + 18 = 30, the vertical middle.
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			if (width > height) {
				int stickWidth = height / 5;
				int arrowLength = (int) (height * 0.4f);
				path.reset();

				int offsetX = (width - height) / 2;
				int offsetY = (height - stickWidth) / 2;
				path.moveTo(offsetX, offsetY);
				path.rLineTo(arrowLength, 0);
				path.rLineTo(-stickWidth, -stickWidth);
				path.rLineTo(stickWidth, 0);
				path.rLineTo(height * 0.6f, height * 0.3f);
				path.rLineTo(-height * 0.6f, height * 0.3f);
				path.rLineTo(-stickWidth, 0);
				path.rLineTo(stickWidth, -stickWidth);
				path.rLineTo(-arrowLength, 0);
				path.rLineTo(0, -stickWidth);
				path.close();
				canvas.drawPath(path, paint);
			}
		}

		@Override
		View dragArchorView() {
			return new ThinArrowShape(this.context);
		}
	}

	class FatArrowShape extends Shape {
		Path path = new Path();

		public FatArrowShape(Context context) {
			super(context);
		}

		/**
		 * The shaft is 0.6h long and h/5 thick, and the head adds 0.4h, so the tip reaches the
		 * square's right edge. For example, with h 60 the shaft spans y 24 to 36 and the tip is at
		 * y 30.
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			if (width > height) {
				int stickWidth = height / 5;
				int arrowLength = (int) (height * 0.6f);
				path.reset();

				int offsetX = (width - height) / 2;
				int offsetY = (height - stickWidth) / 2;
				path.moveTo(offsetX, offsetY);
				path.rLineTo(arrowLength, 0);
				path.rLineTo(0, -stickWidth);
				path.rLineTo(height * 0.4f, height * 0.3f);
				path.rLineTo(-height * 0.4f, height * 0.3f);
				path.rLineTo(0, -stickWidth);
				path.rLineTo(-arrowLength, 0);
				path.rLineTo(0, -stickWidth);
				path.close();
				canvas.drawPath(path, paint);
			} else {
				int stickWidth = width / 5;
				int arrowLength = (int) (width * 0.6f);
				path.reset();

				int offsetX = 0;
				// In a tall view the square sits at the left edge, centred vertically. For
				// example, with width 60 and height 100, offsetY is 24 + 20 = 44.
				int offsetY = (width - stickWidth) / 2 + (height - width) / 2;
				path.moveTo(offsetX, offsetY);
				path.rLineTo(arrowLength, 0);
				path.rLineTo(0, -stickWidth);
				path.rLineTo(width * 0.4f, width * 0.3f);
				path.rLineTo(-width * 0.4f, width * 0.3f);
				path.rLineTo(0, -stickWidth);
				path.rLineTo(-arrowLength, 0);
				path.rLineTo(0, -stickWidth);
				path.close();
				canvas.drawPath(path, paint);
			}
		}

		@Override
		View dragArchorView() {
			return new FatArrowShape(this.context);
		}
	}

	class WindingArrowShape extends Shape {
		Path path = new Path();
		RectF rect = new RectF();

		public WindingArrowShape(Context context) {
			super(context);
		}

		/**
		 * When the view is wider than tall, it draws a half-ellipse arc across the centred square
		 * below a strip h/5 tall, then an arrow head and a quadratic curve back toward the start,
		 * closed into one outline.
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			if (width > height) {
				int stickWidth = height / 5;
				int offsetX = (width - height) / 2;
				int right = width - offsetX;
				path.reset();

				path.moveTo(height / 2 + offsetX, height);
				rect.setEmpty();
				rect.set(offsetX, stickWidth, right, height);
				path.addArc(rect, -270, 180);
				path.rLineTo(0, -stickWidth);
				path.rLineTo(right / 2, height * 0.3f);
				path.rLineTo(-right / 2, height * 0.3f);
				path.rLineTo(0, -stickWidth);
				path.rQuadTo(-height / 2f, height / 2f, height / 2f, height);
				path.close();
				canvas.drawPath(path, paint);
			} else {
				int stickWidth = width / 5;
				path.reset();
			}
		}

		@Override
		View dragArchorView() {
			return new WindingArrowShape(this.context);
		}
	}

	class OvalBubbleShape extends Shape {

		Path path = new Path();
		RectF rect = new RectF();

		public OvalBubbleShape(Context context) {
			super(context);
		}

		/**
		 * The oval fills the top 80% of the view. The arc starts at -260 degrees (100 degrees,
		 * just left of the bottom) and sweeps 340 degrees, leaving a 20 degree gap at the bottom
		 * centre for the tail.
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			if (width > height) {
				float allowance = strokeWidth;
				rect.setEmpty();
				rect.set(allowance, allowance, getWidth() - allowance,
						getHeight() * 0.8f - allowance);

				path.reset();
				path.addArc(rect, -260, 340);
				// With its control point at the current position, this quadratic is a straight
				// line to a point 0.2h left and 0.2h below. Closing the path then returns from
				// there to the arc's start, forming the tail.
				path.rQuadTo(0, 0, -height * 0.2f, height * 0.2f);
				path.close();
				canvas.drawPath(path, paint);
			}
		}

		@Override
		View dragArchorView() {
			return new OvalBubbleShape(this.context);
		}
	}

	class MarkShape extends Shape {
		Path path = new Path();

		public MarkShape(Context context) {
			super(context);
		}

		/**
		 * Two thin triangles share the bottom-centre point of the centred square: a short one
		 * leaning left and a long one reaching the top-right corner. Together they make a check
		 * mark.
		 */
		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			if (width > height) {
				path.reset();
				path.moveTo((width - height) / 2f + height / 2f,
						height);
				path.rLineTo(-height / 2f, -height / 3f);
				path.rLineTo(height / 6f, -height / 6f);
				path.close();
				canvas.drawPath(path, paint);

				path.reset();
				path.moveTo(
						(width - height) / 2f + height / 2f,
						height);
				path.rLineTo(height / 2f, 2 * (-height / 3f));
				path.rLineTo(0, -height / 3f);
				path.close();
				canvas.drawPath(path, paint);
			}

		}

		@Override
		View dragArchorView() {
			return new MarkShape(this.context);
		}

	}

	class ArcBubbleShape extends Shape {
		private static final float RADIUS = 5.0f;
		Path path = new Path();
		RectF rect = new RectF();
		/**
		 * SRC_OUT keeps the source only where the destination is transparent. It is used only for
		 * the first tail stroke inside the clip.
		 */
		private final PorterDuffXfermode MODE = new PorterDuffXfermode(
				PorterDuff.Mode.SRC_OUT);

		public ArcBubbleShape(Context context) {
			super(context);
		}

		@Override
		void drawPlus(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();

			// The rounded rectangle fills the top 80%, inset by the stroke width. The tail is then
			// drawn inside a clip rectangle that straddles the rectangle's bottom edge.
			if (width > height) {
				float allowance = strokeWidth;

				path.reset();
				rect.setEmpty();
				rect.set(allowance, allowance, width - allowance,
						height * 0.8f - allowance);

				path.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW);
				path.close();
				canvas.drawPath(path, paint);

				// save and restore confine the clip to the tail and undo it afterwards, so the
				// clip does not affect later drawing on the same canvas.
				canvas.save();
				rect.setEmpty();
				rect.set(allowance + height * 0.6f, height * 0.8f - allowance * 2,
						width - allowance - height * 0.55f, height - allowance);

				canvas.clipRect(rect);
				path.reset();
				path.moveTo(rect.right, rect.top);
				path.rLineTo(-rect.width() / 2f, rect.height());
				path.rLineTo(-rect.width() / 2f, -rect.height());
				paint.setXfermode(MODE);
				canvas.drawPath(path, paint);
				paint.setXfermode(null);
				// Filling the clip with the tool bar colour covers the rectangle's bottom edge
				// under the tail. The tail's two sides are then stroked again with the normal
				// transfer mode.
				canvas.drawColor(TOOLBAR_COLOR);
				canvas.drawPath(path, paint);
				canvas.restore();
			}
		}

		@Override
		View dragArchorView() {
			return new ArcBubbleShape(this.context);
		}
	}

	/**
	 * Draws nothing of its own. It supplies the active flag, paint and drawBorderWhenActive to
	 * TextViewPlus.
	 */
	class MockShape extends Shape {

		public MockShape(Context context) {
			super(context);
		}

		@Override
		View dragArchorView() {
			return null;
		}

		@Override
		void drawPlus(Canvas canvas) {

		}
	}

	/**
	 * A text view that draws the same corner brackets as the shapes while DrawPanel holds it.
	 */
	class TextViewPlus extends TextView {
		MockShape mockShape;

		public TextViewPlus(Context context) {
			super(context);
			mockShape = new MockShape(context);
		}

		public void setActive(boolean active) {
			mockShape.setActive(active);
			invalidate();
		}

		@Override
		public void draw(Canvas canvas) {
			// The text is drawn first so that the brackets appear over it.
			super.draw(canvas);
			mockShape.drawBorderWhenActive(this, canvas);
		}
	}

	/**
	 * The popup list of colours, shown by onColorBlockClick.
	 */
	class ColorListView extends ListView {

		/**
		 * Row size in pixels for new rows. It must be set before the list lays out its rows, and
		 * onColorBlockClick does this right after construction.
		 */
		int blockWidth, blockHeight;
		InnerAdapter adapter;

		public ColorListView(Context context) {
			super(context);

			adapter = new InnerAdapter();
			adapter.colors.add(ORANGE);
			adapter.colors.add(RED);
			adapter.colors.add(YELLOW);
			adapter.colors.add(WHITE);
			adapter.colors.add(BLUE);
			adapter.colors.add(GREEN);
			adapter.colors.add(PURPLE);
			setAdapter(adapter);
		}

		public void setActive(Integer color) {
			adapter.active(color);
		}

		class InnerAdapter extends BaseAdapter {
			ArrayList<Integer> colors = new ArrayList<Integer>();
			Integer active;

			/**
			 * notifyDataSetChanged makes visible rows redraw with the new active state.
			 */
			public void active(Integer color) {
				active = color;
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return colors.size();
			}

			@Override
			public Object getItem(int position) {
				return colors.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reused rows keep the size they were created with, and only their colour and
				// active state are refreshed.
				if (null == convertView) {
					ColorBlock colorBlock = new ColorBlock(context);
					colorBlock.setLayoutParams(new AbsListView.LayoutParams(
							blockWidth, blockHeight));
					convertView = colorBlock;
				}

				ColorBlock cb = (ColorBlock) convertView;
				cb.setBlockColor(colors.get(position));
				// compareTo tests value equality of the boxed colours. When no active colour is
				// set, every row is drawn dimmed.
				cb.active(active != null
						&& (active.compareTo(colors.get(position)) == 0));
				return convertView;
			}

		}

		/**
		 * Height in pixels, not dp.
		 */
		public static final int LISTVIEW_HEIGHT = 300;
	}
}
