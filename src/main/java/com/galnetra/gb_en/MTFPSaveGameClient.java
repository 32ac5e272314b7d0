/*
 * Wraps the Play Games saved-games (Snapshots) service for one activity: it reads and writes
 * slot-numbered snapshots, stores both sides of a conflict and resolves it, and shows native
 * dialogs whose results are left in fields. readSavedGames and writeSavedGames return as soon as
 * an asynchronous open has started. Their callbacks set mStatusCode, mSuccess and the conflict
 * fields and put mState back to 0, so a caller polls isWaiting and the getters to learn the
 * outcome. resolveConflict, readSavedGames and writeSavedGames each refuse with status 1 while
 * mState is nonzero. The choice dialogs take UTF-8 ByteBuffers, are built on the UI thread and
 * report through flags that are reset before each dialog is posted.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTFPSaveGameClient {
	public static final String TAG = "MTFPSaveGameClient";
	
	private GoogleApiClient mClient;
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Operation state; any nonzero value makes resolveConflict, readSavedGames and writeSavedGames
	 * refuse to start.
	 */
	private int mState;
	/**
	 * 2 when a call found the client disconnected, 1 when it found another operation running,
	 * otherwise the status code of the latest open or commit result.
	 */
	private int mStatusCode;
	private boolean mShowProgress=true;//表示是否显示进度条
	/**
	 * Set only from the open result in writeSavedGames; a failed commit afterwards leaves it true.
	 */
	private boolean mSuccess;
	private boolean mIsConflict;
	/**
	 * Filled by handleConflict; clearConflict resets the ID but leaves both snapshots in place
	 * until the next conflict replaces them.
	 */
	private String mConflictID;
	private Snapshot mLocalSnapshot;
	private Snapshot mServerSnapshot;
	/**
	 * Direct buffers in native byte order: mLocalData holds a read result or a conflict's local
	 * side, mServerData the conflict's server side; both are null after clearConflict.
	 */
	private ByteBuffer mLocalData;
	private ByteBuffer mServerData;
	private boolean mIsResolveConflictFailed;//表示冲突解决是否失败
	/**
	 * Read again on every attempt in resolveConflict to choose which snapshot wins.
	 */
	private boolean mUseServerVersion;//表示是否选择使用服务器数据
	private boolean mConfirmedResult;
	/**
	 * Each flag is set to false before its dialog is posted and to true from the dialog's button,
	 * so polling it tells when the user has finished.
	 */
	private boolean mIsDissmissedSelectDialog;
	private boolean mIsDissmissedInfoDialog;
	private boolean mIsDissmissedConfirmDialog;
	private boolean mIsDissmissedListViewDialog;
	/**
	 * Row picked in the select dialog, -1 until the user taps one.
	 */
	private int mSelectedNum;
	private int mListViewSelectedNum;
	
	public MTFPSaveGameClient(Activity activity,GoogleApiClient client){
		mClient=client;
		mActivity=activity;
		mState=0;//0=Waiting;1=Loading;3=Writing;4=Resolving
		mIsConflict=false;
		mSuccess=false;
		mIsResolveConflictFailed=false;
		mUseServerVersion=false;
	}
	
	public int getMaxDataSize(){
		return Games.Snapshots.getMaxDataSize(mClient);
	}
	
	public int getStatusCode(){
		return mStatusCode;
	}
	
	public boolean isSuccess(){
		return mSuccess;
	}
	
	public boolean isWaiting(){
		return mState==0;
	}
	
	public boolean isConnected(){
		return mClient!=null && mClient.isConnected();
	}
	
	public boolean isResolveConflictFailed(){
		return mIsResolveConflictFailed;
	}
	
	public void setUseServerVersion(boolean isUseServer){
		mUseServerVersion=isUseServer;
	}
	
	public boolean isConflict(){
		return mIsConflict;
	}
	
	/**
	 * Each resolve call blocks on await, so this must run off the main thread. There are at most
	 * three attempts, and a fresh conflict status makes handleConflict load that conflict's
	 * snapshots and ID before the next try. Any other status, success or not, ends the loop with
	 * true. After three conflicts in a row it returns false and sets the failure flag. Both
	 * outcomes clear conflict state and return mState to 0.
	 */
	public boolean resolveConflict(int selectedSlot,boolean needRetry){
		if(!isConnected()) {
			mStatusCode=2;
			return false;
		}
		if(mState!=0) {
			mStatusCode=1;
			return false;
		}		
		mState=4;//解决冲突
		for(int attempt=0; attempt<3; attempt++){//最多尝试3次解决冲突
			Snapshots.OpenSnapshotResult result=null;
			//解决冲突，根据选项分别采用服务器或本地快照
			if(mUseServerVersion) {
				result=Games.Snapshots.resolveConflict(mClient, mConflictID, mServerSnapshot).await();
			}
			else {
				result=Games.Snapshots.resolveConflict(mClient, mConflictID, mLocalSnapshot).await();
			}
			
			// A new conflict replaces the stored snapshots and ID, so the next attempt resolves
			// against the latest one.
			if(result.getStatus().getStatusCode()==GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
				handleConflict(result);
				DebugLog.logDebug(TAG,"resolveConflict : Resolving conflict failed,try again.. ");
			}
			else {
				// The resolution is already saved; the copy it opened is closed unsaved.
				if(result.getStatus().isSuccess())
					Games.Snapshots.discardAndClose(mClient, result.getSnapshot());
				mState=0;
				clearConflict();
				mIsResolveConflictFailed=false;
				return true;
			}
			
		}
		mState=0;
		clearConflict();
		mIsResolveConflictFailed=true;
		return false;
	}
	
	//通过快照名称读取云端的信息
	public boolean readSavedGames(int slotNum){
		//如果client没有连接
		if(!isConnected()) {
			mStatusCode=2;
			return false;
		}
		//如果客户端正在忙碌状态（比如正在读或者写）
		if(mState!=0) {
			mStatusCode=1;
			return false;
		}
		// Returning true means only that the open was started; the callback's reset of mState to 0
		// is what marks completion.
		mState=1;
		
		//清空冲突
		clearConflict();
		
		// Slot 3 opens "Snapshot-3"; passing false to open means a missing snapshot is not
		// created, and the callback gets a failure status instead.
		String snapshotName=getSnapshotName(slotNum);
		
		//打开快照，准备读取信息
		PendingResult<Snapshots.OpenSnapshotResult> result=
				Games.Snapshots.open(mClient, snapshotName, false);		
		
		if(mShowProgress){
			showProgressDialog("Now Loading...");
		}
		
		result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>(){

			@Override
			public void onResult(Snapshots.OpenSnapshotResult result) {
				if(mShowProgress)
					dissmissProgressDialog();
				
				mStatusCode=result.getStatus().getStatusCode();
				mState=0;
				
				String errString;
				//访问快照成功
				if(result.getStatus().isSuccess()){
					try {						
						// The bytes replace mLocalData; on an IOException it stays null, because
						// clearConflict emptied it when the read began.
						byte[] data=result.getSnapshot().getSnapshotContents().readFully();
						
						if(data!=null){
							mLocalData = ByteBuffer.allocateDirect(data.length);
							mLocalData.order(ByteOrder.nativeOrder());
							mLocalData.put(data);
						}
					} catch (IOException e) {
						errString="Exception reading snapshot when loading: "+e.getMessage();
						DebugLog.logDebug(TAG,errString);
					}
					// Reading leaves the save unchanged, so the opened copy is closed unsaved.
					Games.Snapshots.discardAndClose(mClient, result.getSnapshot());
				}
				else {
					//遭遇冲突的处理
					if(result.getStatus().getStatusCode()==GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
						// The callback has already set mState to 0, so resolveConflict can be
						// called straight after a conflict is stored.
						handleConflict(result);
						errString="ReadSavedGames : open snapshot conflicted when loading! ";
					}else{
						errString="ReadSavedGames : open snapshot failed when loading! ";
					}
					
					DebugLog.logDebug(TAG,errString);
				}
			}
			
		});		
		
		return true;
	}
	//通过快照名称往云端发送数据
	public boolean writeSavedGames(int slotNum,final Object data){
		//如果client没有连接
		if(!isConnected()) {
			mStatusCode=2;
			return false;
		}
		//如果客户端正在忙碌状态（比如正在读或者写）
		if(mState!=0) {
			mStatusCode=1;
			return false;
		}
		
		//清空冲突
		clearConflict();
		
		// data must be a ByteBuffer; it is cast and read only inside the callback, after this
		// method has returned.
		mState=3;
		
		String snapshotName=getSnapshotName(slotNum);
		
		//准备写，所以快照不存在时自动创建 (true)
		PendingResult<Snapshots.OpenSnapshotResult> result = 
			Games.Snapshots.open(mClient, snapshotName, true);		   
		
		if(mShowProgress)
			showProgressDialog("Now update...");

		result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>(){
			
			@Override
			public void onResult(Snapshots.OpenSnapshotResult result) {
				mStatusCode=result.getStatus().getStatusCode();
				mState=0;
				
				// Commit failures show only in mStatusCode, since this is the last place mSuccess
				// is written.
				mSuccess=result.getStatus().isSuccess();
				
				if(mSuccess){
					//快照打开成功
					mState=3;
					//向快照写入数据	
					result.getSnapshot().getSnapshotContents().writeBytes(toBytes((ByteBuffer)data));
					
					//提交并关闭快照					
					SnapshotMetadataChange	metaChange = SnapshotMetadataChange.EMPTY_CHANGE;
					// Committing with an empty metadata change also closes the snapshot. The same
					// progress dialog is reused with a new message and is dismissed only in the
					// commit callback, where mState returns to 0.
					PendingResult<Snapshots.CommitSnapshotResult> commitResult=Games.Snapshots.commitAndClose(mClient, result.getSnapshot(),metaChange);
					
					if(mShowProgress)
						showProgressDialog("Now comitting...");

					commitResult.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>(){
						@Override
						public void onResult(Snapshots.CommitSnapshotResult result) {	
							if(mShowProgress)
								dissmissProgressDialog();
							
							mStatusCode=result.getStatus().getStatusCode();
							mState=0;
							
							//数据发送成功							
							if(result.getStatus().isSuccess()){
								DebugLog.logError(TAG,"WriteSavedGames : commit success! ");
							}
							else{//数据发送失败
								String errString;
								//遭遇冲突的处理
								if(result.getStatus().getStatusCode()==GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
									errString="WriteSavedGames : commit to snapshot conflicted when writing! ";
								}else{
									errString="WriteSavedGames : commit to snapshot failed when writing! ";
								}

								DebugLog.logDebug(TAG,errString);
							}
						}
					});
				}
				else{//快照打开失败，数据发送不成功
					if(mShowProgress)
						dissmissProgressDialog();
					String errString;
					//遭遇冲突的处理
					if(result.getStatus().getStatusCode()==GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
						handleConflict(result);
						errString="WriteSavedGames : open snapshot conflicted when writing! ";
					}else{
						errString="WriteSavedGames : open snapshot failed when writing! ";
					}
					
					DebugLog.logDebug(TAG,errString);
				}
			}
		
		});			
		
		return true;
	}
	
	/**
	 * Clears old conflict data, then stores the server side from getSnapshot and the local side
	 * from getConflictingSnapshot, together with the conflict ID that resolveConflict needs. Each
	 * side's bytes are copied separately, so a read failure on one side leaves only that buffer
	 * null.
	 */
	private void handleConflict(Snapshots.OpenSnapshotResult result){
		if(result.getStatus().getStatusCode()==GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
			//首先清空冲突
			this.clearConflict();
			mIsConflict = true;
			
			mServerSnapshot = result.getSnapshot(); 
			mLocalSnapshot = result.getConflictingSnapshot();
			mConflictID = result.getConflictId();
			try {
				byte[] data=mLocalSnapshot.getSnapshotContents().readFully();
				
				if(data!=null){
					mLocalData = ByteBuffer.allocateDirect(data.length);
					mLocalData.order(ByteOrder.nativeOrder());
					mLocalData.put(data);
				}
			} catch (IOException e) {
				DebugLog.logDebug(TAG,"saveConflictData : save local data failed when conflict occurs!");
			}	

			try {
				byte[] data=mServerSnapshot.getSnapshotContents().readFully();
				
				if(data!=null){
					mServerData = ByteBuffer.allocateDirect(data.length);
					mServerData.order(ByteOrder.nativeOrder());
					mServerData.put(data);
				}
			} catch (IOException e) {
				DebugLog.logDebug(TAG,"saveConflictData : save server data failed when conflict occurs!");
			}		
		}
		return;
	}
	
	//显示已保存游戏列表
	public void showSavedGamesUI(){
		// Opens the service's saved-game picker titled "Saved Games" with add and delete enabled;
		// the choice returns through the activity's onActivityResult under request code 9009.
		Intent intent = Games.Snapshots.getSelectSnapshotIntent(mClient, "Saved Games",true, 
						  true, -1);
		mActivity.startActivityForResult(intent, 9009);
		
	}
	
	/**
	 * Posts to the UI thread because API callbacks call it too. The dialog is created once and
	 * reused, so a later call only changes the message. It cannot be cancelled, so only
	 * dissmissProgressDialog closes it.
	 */
	private void showProgressDialog(final String title){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(null == mProgressDialog)
					mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setMessage(title);
				mProgressDialog.setCancelable(false);
				//显示进度条
				mProgressDialog.show();
			}
		});
	}
	
	/**
	 * Posted to the UI thread, so it runs after any show posted earlier; if no dialog was ever
	 * created it does nothing.
	 */
	private void dissmissProgressDialog(){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(null != mProgressDialog)
					mProgressDialog.dismiss();
			}
		});
	}	

    /**
     * All arguments must be ByteBuffers of UTF-8 text, decoded on the calling thread. The
     * dismissed flag is cleared before posting, so a poll right after the call sees false until
     * the dialog is closed, by its button, back or a touch outside.
     */
    private void showInfoDialog(Object msg,Object title,Object btn){
    	final String messageText=bufferToString((ByteBuffer)msg);
    	final String titleText=bufferToString((ByteBuffer)title);
    	final String btnText=bufferToString((ByteBuffer)btn);
    	mIsDissmissedInfoDialog=false;
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            builder.setIcon(android.R.drawable.ic_dialog_info);
	            //set title
	            builder.setTitle(titleText);
	            
	            //set message 
	            builder.setMessage(messageText);
	            
	            builder.setPositiveButton(btnText,  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedInfoDialog=true;
					}
				});
	            
	            // Back or a touch outside closes it too.
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						mIsDissmissedInfoDialog=true;
					}
				});
	            
	            AlertDialog dialog = builder.create();   
	            dialog.show();
			}    		
    	});
    }
    
	/**
	 * The dialog cannot be cancelled, so only its two buttons close it. Each button sets the
	 * dismissed flag and mConfirmedResult, true for confirm and false for cancel. Strings are
	 * decoded on the calling thread before posting.
	 */
	private void showConfirmDialog(Object msg,Object title,Object confirmBtn,Object cancelBtn){
    	final String messageText=bufferToString((ByteBuffer)msg);
    	final String titleText=bufferToString((ByteBuffer)title);
    	final String conBtnText=bufferToString((ByteBuffer)confirmBtn);
    	final String cancelBtnText=bufferToString((ByteBuffer)cancelBtn);
    	mIsDissmissedConfirmDialog=false;
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            builder.setIcon(android.R.drawable.ic_dialog_alert);
	            
	            builder.setCancelable(false);
	            //set title
	            builder.setTitle(titleText);
	            
	            //set message 
	            builder.setMessage(messageText);
	            
	            builder.setPositiveButton(conBtnText,  new DialogInterface.OnClickListener(){
	            	@Override
					public void onClick(DialogInterface dialog, int which) {
	            		mIsDissmissedConfirmDialog=true;
						mConfirmedResult=true;
					}
				});
	            
	            builder.setNegativeButton(cancelBtnText,  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedConfirmDialog=true;
						mConfirmedResult=false;
					}
				});
	            
	            AlertDialog dialog = builder.create();   
	            dialog.show();
			}
		});
	}
	
	/**
	 * mLocalSnapshot and mServerSnapshot are left untouched; dropping mLocalData also discards a
	 * previous read result when the next operation starts.
	 */
	private void clearConflict(){
			mIsConflict=false;
			mLocalData=null;
			mServerData=null;
			mConflictID=null;
	}
	
	// Convenience method for getting a snapshot name.	
	private String getSnapshotName(int slotNum) {
	    // Slot 0 gives "Snapshot-0"; a negative slot keeps its sign, so -1 gives "Snapshot--1".
	    return "Snapshot-" + slotNum;
	}

	//取出缓冲区的字节数组
	private byte[] toBytes(ByteBuffer sbuffer){
		byte[] buffer;
		// A heap buffer yields its backing array itself, shared and whole, whatever its position
		// and limit. A direct buffer is copied for its full capacity from the current position, so
		// that position must be zero or get throws BufferUnderflowException.
		if(sbuffer.hasArray()){
			buffer=sbuffer.array();
		}
		else {
			buffer=new byte[sbuffer.capacity()];
			sbuffer.get(buffer);
		}
		return buffer;
	}

	//将缓冲区内容按UTF-8解码为字符串
	private String bufferToString(ByteBuffer sbuffer){
		return new String(toBytes(sbuffer),Charset.forName("UTF-8"));
	}

	/**
	 * msg must be a ByteBuffer[], and each item is decoded on the calling thread. mSelectedNum
	 * takes the index of the last tapped row. The dialog cannot be cancelled and its one button
	 * only sets the dismissed flag, so -1 after dismissal means nothing was chosen.
	 */
	private void showSelectDialog(Object title,Object btn,Object[] msg){
    	final String titleText=bufferToString((ByteBuffer)title);
    	final String btnText=bufferToString((ByteBuffer)btn);
    	
    	final String [] msgArr=new String[((ByteBuffer[])msg).length];
    	int k=0;
    	for(ByteBuffer i : (ByteBuffer[])msg){
    		msgArr[k++]=bufferToString(i);
    	}    				
    	
    	mIsDissmissedSelectDialog=false;
    	mSelectedNum=-1;
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// -1 starts the list with no row checked.
				final int selectedItem = -1;
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

	            builder.setCancelable(false);
	            //set title
	            builder.setTitle(titleText);

	            builder.setSingleChoiceItems(msgArr, selectedItem, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
	                	mSelectedNum=item;
	                }
	            });
	            
	            builder.setPositiveButton(btnText,  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedSelectDialog=true;
					}
				});
	            
	            AlertDialog dialog = builder.create();   
	            dialog.show();
			}    		
    	});
    	
	}	
	
	private void showProgressDialogBinding(Object msg){
		showProgressDialog(bufferToString((ByteBuffer)msg));
	}

	/**
	 * msg and info are parallel ByteBuffer arrays: row i shows msg[i] as its main line and info[i]
	 * below it, so info needs at least as many entries as msg. The list and its click listener are
	 * built on the calling thread; only the dialog is built on the UI thread.
	 */
	private void showListViewDialog(Object title,Object btn,Object[] msg,Object[]info){		
		final String posBtnText=bufferToString((ByteBuffer)btn);
		final String titleText=bufferToString((ByteBuffer)title);
    	
		final List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		
		for (int i = 0; i < ((ByteBuffer[])msg).length; i++) {
			Map<String, String> item = new HashMap<String, String>();			
			item.put("item", bufferToString(((ByteBuffer[])msg)[i]));
			item.put("subitem", bufferToString(((ByteBuffer[])info)[i]));
			items.add(item);
		}

		// Maps the keys item and subitem to the two text views of the platform's two-line row
		// layout.
		SimpleAdapter sa = new SimpleAdapter (mActivity, items, 
												android.R.layout.simple_list_item_2, 
												new String[] { "item", "subitem" },
												new int[] { android.R.id.text1, android.R.id.text2 });
        
		final ListView listView = new ListView(mActivity);
		
		TypedValue colorValue = new TypedValue();
		// Resolves the theme's activated-highlight attribute to a resource ID and then to a color,
		// used both as the list selector and to paint the selected row.
		mActivity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, colorValue, true);
		final int itemSelectColor=mActivity.getResources().getColor(colorValue.resourceId);
		
		//Set Selection color, since we custmize selector, it can be any color drawable,例如ImageDrawable
		listView.setSelector(new PaintDrawable(itemSelectColor));
		
		//Set list view items focusable
		listView.setItemsCanFocus(true);
		
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		listView.setAdapter(sa);
		
		//不管选择哪个，都保存选择项
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView,View childView, int position, long id) {
				// Each tap overwrites the stored index, and the single button only sets the
				// dismissed flag, so the last tapped row is the answer.
				mListViewSelectedNum=position; 
				DebugLog.logDebug(TAG, "onItemClick: position = " + position);
			}
		});
		    
		mIsDissmissedListViewDialog=false;
		mListViewSelectedNum=-1;//Can make list view always no item selected at the beginning
        mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {				
	            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            builder.setCancelable(false);
	            //set title
	            builder.setTitle(titleText); 
	            
	            //set pop items
	            builder.setView(listView);
	            
	            //set positive Button
	            builder.setPositiveButton(posBtnText,  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						mIsDissmissedListViewDialog=true;
					}
				});
	            
	            AlertDialog dialog = builder.create();   
	            dialog.show();
	            listView.setSelection(mListViewSelectedNum);//Force refresh selection for this list view
	            View selectedView=listView.getSelectedView();
	            if(selectedView!=null)
	            	selectedView.setBackgroundColor(itemSelectColor);
			}    		
    	});		
	}

}
