/*
 * Lists the saved meter records from MeterRecordCache and lets the user open, rename or delete
 * them. initSource loads every record once and hands them to FileListAdapter, which keeps its own
 * copy and builds each row. The edit label toggles a delete mode that the activity mirrors into
 * the adapter. Tapping a row opens FileActivity, long-pressing it renames the record, and in
 * delete mode each row's delete button removes the record from the cache and from the adapter's
 * list.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.ExitAppUtils;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManageActivity extends Activity implements View.OnClickListener{
	
	private Context mContext;
	private ListView mLvFileManager;
	private TextView mTvTitle;
	private TextView mTvEdit;// 编辑
	private ImageView mReturnbtn;
	/**
	 * True while rows show their delete button instead of the arrow; onClick flips it and passes
	 * it to the adapter.
	 */
	private Boolean editMode = false;
	/**
	 * The adapter copies these records, so rows deleted from the list stay in this list.
	 */
	List<MeterRecord> mFileList;
	FileListAdapter mFileListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_manager);
		// Add this activity to exitApp list
		ExitAppUtils.getInstance().addActivity(this);
		mContext = this;
		initView();
		initSource();
	}

	private void initView() {
		mTvTitle = (TextView)findViewById(R.id.topTv);
		mTvTitle.setText(R.string.file_manage_title);
		mLvFileManager = (ListView)findViewById(R.id.lv_filemanger);
		mTvEdit = (TextView)findViewById(R.id.tv_edit);
		mTvEdit.setOnClickListener(this);
		mReturnbtn = (ImageView)findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
	}
	
	/**
	 * Records are queried only here, when the activity is created; nothing later reloads them from
	 * the cache.
	 */
	private void initSource() {
		MeterRecordCache cache = MeterRecordCache.getInstance(this);
		mFileList = cache.queryAllRecords();
		mFileListAdapter = new FileListAdapter(this, mFileList);
		mLvFileManager.setAdapter(mFileListAdapter);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.module_a_3_return_btn:
			finish();
			break;
		case R.id.tip_search:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
        case R.id.tv_edit:
			// Each tap flips the mode, pushes it into the adapter and redraws, so every visible
			// row switches between the delete button and the arrow at once. The label then shows
			// the action that the next tap performs.
			if (editMode == false) {
				editMode = true;
				mFileListAdapter.setDeleteFlag(editMode);
				mFileListAdapter.notifyDataSetChanged();
				mTvEdit.setText(R.string.file_compelete);
			} else {
				editMode = false;
				mFileListAdapter.setDeleteFlag(editMode);
				mFileListAdapter.notifyDataSetChanged();
				mTvEdit.setText(R.string.file_edit);
			}
			break;
		default:
			break;
		}
	}

	private class ViewHolder {
		public TextView createtime;
		public TextView function;
		public TextView delete;
		public ImageView arrow;
	}
	
	private class FileInfo {
		public String fileName;
		public String fileFunction;
		public String createTime;
	}

	/**
	 * Binds MeterRecord entries to listitem_file rows; the row id is simply its position.
	 */
	private class FileListAdapter extends BaseAdapter {
		private List<MeterRecord> mAllFile;
		private Context mContext;

		private Boolean isShowDelete = false;

		public FileListAdapter(Context mContext, List<MeterRecord> list) {
			this.mContext = mContext;
            // The list must exist before updateData, which only fills a non-null list.
            mAllFile = new ArrayList<>();
			updateData(list);
		}

		@Override
		public int getCount() {
			return mAllFile.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in the tag for later reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listitem_file, null);
				viewholder = new ViewHolder();
				viewholder.createtime = (TextView) convertView
						.findViewById(R.id.device_time);
				viewholder.function = (TextView) convertView
						.findViewById(R.id.device_function);
				viewholder.delete = (TextView) convertView
						.findViewById(R.id.tv_del);
				viewholder.arrow = (ImageView) convertView
						.findViewById(R.id.tv_arrow);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			Log.e("total", "current" + position);
			// Held as final so the click, long-click and delete listeners below act on the record
			// bound at this call; each listener is set again whenever a row is reused.
			final MeterRecord fileInfo = mAllFile.get(position);
			Log.e("total", "all" + mAllFile.size());
			Log.e("file", "" + position + new Date(fileInfo.saveTime).toString());
			if (isShowDelete) {
				viewholder.delete.setVisibility(View.VISIBLE);
				viewholder.arrow.setVisibility(View.GONE);
				// The record and its items are deleted from the database first. The same object is
				// then removed from the adapter's list and the list redrawn.
				viewholder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//delete db
                        MeterRecordCache cache = MeterRecordCache.getInstance(mContext);
                        cache.deleteRecordAndItems(fileInfo.id);
						// delete data from listview
						mAllFile.remove(fileInfo);
						mFileListAdapter.notifyDataSetChanged();
					}
				});
			} else {
				viewholder.delete.setVisibility(View.GONE);
				viewholder.arrow.setVisibility(View.VISIBLE);
			}
			viewholder.createtime.setText(fileInfo.fileName);
			viewholder.function.setText(fileInfo.gear);
			
			// The record's file name goes out under both FILE_NAME and FILE_DATE, with its id as
			// RECORD_ID.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, FileActivity.class);
					intent.putExtra("FILE_NAME", fileInfo.fileName);
                    intent.putExtra("FILE_DATE", fileInfo.fileName);
                    intent.putExtra("RECORD_ID", fileInfo.id);
					startActivity(intent);

				}
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mContext == null) {
						return false;
					}
					// The dialog's text field starts with the current file name so the user edits
					// it rather than retyping it.
					final EditText editor = new EditText(mContext);
					editor.setText(fileInfo.fileName);
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.file_edit).setView(editor)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface v, int which) {
							String name = editor.getText().toString();
							// An empty name closes the dialog without any change.
							if(TextUtils.isEmpty(name)){
								return;
							}
                            // The name is stored in the database first, then set on the in-memory
                            // record so the redraw shows it without a reload.
                            MeterRecordCache.getInstance(mContext).updateFileNameByRecordId(fileInfo.id, name);
                            fileInfo.fileName = name;
                            notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.main_activity_cancel, null).show();
					// Returning true consumes the long press, so the row's click handler does not
					// also open FileActivity.
					return true;
				}
			});
			return convertView;
		}
		
		public void setDeleteFlag(boolean showDeleteFlag) {
			isShowDelete = showDeleteFlag;
		}

		/**
		 * Replaces the contents of the adapter's own list with a copy of the given records; a
		 * caller must then call notifyDataSetChanged.
		 */
		public void updateData(List<MeterRecord> data){
            if(mAllFile!=null) {
                mAllFile.clear();
                mAllFile.addAll(data);
            }
        }
	}

}
