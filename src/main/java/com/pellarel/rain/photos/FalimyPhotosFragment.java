/*
 * Lists the jpeg files saved under raindrops/image/ on external storage, shows the date and time
 * parsed from each name, and lets the user select and delete them. The list is rebuilt only
 * through the LOADDATA message, which a worker thread posts to MyHandler after creation, on resume
 * when the app-wide photoFresh flag is set, on pull-to-refresh, and after deleting. MyHandler then
 * rescans the folder, builds a new photoAdapter and leaves edit mode. Edit mode is the app-wide
 * business value videodeleteTag, which the adapter reads for each row to decide whether to show
 * checkboxes. The selection is kept twice and in step: as row positions in the adapter and as file
 * paths in selectFiles, which the delete thread copies.
 */
package com.pellarel.rain.photos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellarel.comparator.LatestSortComprator;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.PhoneFileInfo;
import com.pellarel.rain.housekeeping.ImageGalleryActivity;
import com.pellarel.rain.player.LocalVideoPlayer;
import com.pellarel.rain.util.FileUtil;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.view.DynamicListView;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Acts as its own refresh listener and click listener; onClick dispatches on the view id of the
 * edit label or one of the popup's two labels.
 */
public class FalimyPhotosFragment extends RoboFragment implements com.pellarel.rain.view.DynamicListView.DynamicListViewListener, View.OnClickListener
{

    @InjectView(R.id.photoList)
    private DynamicListView photoList;

    @InjectView(R.id.photoEdit)
    private TextView photoEdit;
    @InjectView(R.id.deleteAction)
    private Button deletePhoto;

    @InjectView(R.id.defaultPhoto)
    private LinearLayout defaultPhoto;
    /**
     * Bottom popup holding the delete and select-all labels; getEditPop builds it and also assigns
     * photoDelete and photoSelectAll.
     */
    private PopupWindow deletePop;
    private TextView photoDelete;
    private TextView photoSelectAll;

    private photoAdapter adapter;

    /**
     * The host set in onAttach; used for inflating views, looking up strings and building intents.
     */
    private FragmentActivity context;
    private MyHandler handler;
    private static final int LOADDATA = 0x2985;
    /**
     * Inflated once and kept, so when the view is created again the same tree and widgets are
     * reused.
     */
    private View rootView;

    /**
     * Paths of the selected files; null until initWedget runs, then filled and emptied by the
     * adapter and cleared on each reload.
     */
    private List<String> selectFiles =null;

    private List<String> allFiles =new ArrayList<String>();
 
    private boolean ifSelectAll=false;

    /**
     * The one list that each scan refills in place; the adapter holds this same reference, so any
     * later getLocalFiles call also changes the rows the adapter reports.
     */
    private List<PhoneFileInfo> localFiles = new ArrayList<PhoneFileInfo>();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a FragmentActivity, otherwise this cast throws ClassCastException.
        this.context = (FragmentActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, which for a RoboFragment fills the @InjectView fields
        // used here.
        initToListener();

        System.out.println("onViewCreate()~~");
    }

    private void initToListener()
    {
    	
        // Only pull-to-refresh is used; loading more at the bottom is turned off.
        photoList.setDoMoreWhenBottom(false);
        photoList.setOnRefreshListener(this);
       
        
        photoEdit.setOnClickListener(this);

        // The popup must be built first: getEditPop assigns photoDelete and photoSelectAll, which
        // are still null until then and receive listeners in the next statements.
        deletePop = getEditPop();
        photoDelete.setOnClickListener(this);
        photoSelectAll.setOnClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the first call inflates the layout and schedules the initial load; later calls
        // return the kept tree.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.photos_fg_layout, null);
            // Creates selectFiles and the handler, both needed before the first LOADDATA arrives.
            initWedget(rootView);
            System.out.println("~~~~~~~crerateView~~~~~");
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        // Half-second delay before the first load; an interrupt only prints the
                        // stack trace, and the load still goes ahead.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    Message m = new Message();
                    m.what = LOADDATA;
                    // The message is handled on the looper the handler was built with, so the
                    // views are touched there and not on this worker thread.
                    handler.sendMessage(m);

                }
            }).start();

        }
        // A view can have only one parent, so the kept tree is detached from its old container
        // before it is returned; adding it again while attached would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        System.out.println("~~~onResume~~");
        // Reloads only when the app has stored photoFresh as true; a missing value counts as
        // false.
        if (HfApplication.getInstance().getBusinessDate("photoFresh")!=null&&(Boolean)HfApplication.getInstance().getBusinessDate("photoFresh"))
        {
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    Message m = new Message();
                    m.what = LOADDATA;
                    handler.sendMessage(m);

                }
            }).start();
            // Reset at once, so the next resume does not reload unless the flag is set again.
            HfApplication.getInstance().saveBusinessDate("photoFresh", false);
        }
    }

    private PopupWindow getEditPop()
    {
        View view = LayoutInflater.from(context).inflate(R.layout.alarm_delete_pop, null);
        // Full width and content height; shown at the bottom of the list while in edit mode.
        PopupWindow pop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        photoDelete = (TextView) view.findViewById(R.id.alarmDelete);
        photoSelectAll=(TextView) view.findViewById(R.id.alarmSelectAll);
        return pop;
    }

    private List<PhoneFileInfo> getLocalFiles()
    {
        // Each name is expected in the form prefix_date!time.jpeg, and the loop below splits on
        // these marks.
        String path=Environment.getExternalStorageDirectory().getPath()+"/raindrops/image/";
        File files = FileUtil.getDir(path);
        // Both lists are emptied before refilling, so repeated scans do not pile up entries.
        allFiles.clear();
        localFiles.clear();
        // An unmounted or unreadable folder cannot be listed; it then holds no files.
        if (files.listFiles() == null)
        {
            return localFiles;
        }
        // Example: thum_day1!10,20,30.jpeg gives the data day1 (between the first '_' and '!') and
        // the time 10,20,30 (between '!' and .jpeg). A name without '!' or '_' makes the index
        // into the split result throw.
        for(int i=0;i<files.listFiles().length;i++)
        {
        	allFiles.add(files.listFiles()[i].getPath());
        	PhoneFileInfo fileInfo=new PhoneFileInfo();
        	fileInfo.setTime(files.listFiles()[i].getName().split("!")[1].split(".jpeg")[0]);
        	fileInfo.setData(files.listFiles()[i].getName().split("!")[0].split("_")[1]);
        	fileInfo.setFileName(files.listFiles()[i].getName());
        	fileInfo.setFilePath(files.listFiles()[i].getPath());
        	localFiles.add(fileInfo);
        }
       
        // Sorted in place with LatestSortComprator; the same list object is returned.
        Collections.sort(localFiles, new LatestSortComprator());
       
        return localFiles;
    }

    private void initWedget(View view)
    {
        selectFiles = new ArrayList<String>();

        // Bound to the calling thread's looper; onCreateView runs on the main thread, so LOADDATA
        // work runs there too.
        handler = new MyHandler(Looper.myLooper());

    }

    public DisplayImageOptions getDefDsiImgOpt()
    {
        // Shows image_loder while loading, for an empty uri and on failure, and caches in memory
        // and on disk. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and
        // IN_SAMPLE_INT scales down by an integer factor.
        return new DisplayImageOptions.Builder().showStubImage(R.drawable.image_loder)
                .showImageForEmptyUri(R.drawable.image_loder).showImageOnFail(R.drawable.image_loder).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(true).build();
    }

    @Override
    public boolean onRefreshOrMore(DynamicListView dynamicListView, boolean refresh)
    {
        // Pull-to-refresh reloads after one second; LOADDATA then calls doneRefresh to end the
        // refresh state.
        if (refresh)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    Message m = new Message();
                    m.what = LOADDATA;
                    handler.sendMessage(m);

                }
            }).start();
        }
        return false;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.photoEdit:
                // A tag of true means edit mode is on; this branch leaves it, clears the selection
                // and restores the labels.
                if (HfApplication.getInstance().getBusinessDate("videodeleteTag")!=null&&(Boolean) HfApplication.getInstance().getBusinessDate("videodeleteTag"))
                {

                    HfApplication.getInstance().saveBusinessDate("videodeleteTag", false);
                    adapter.removeAll();
                    adapter.notifyDataSetChanged();
                    photoEdit.setText(getStringResource(R.string.photos_fg_edit));
                    photoSelectAll.setText(getStringResource(R.string.alarm_detail));
                    deletePhoto.setVisibility(View.GONE);
                    deletePop.dismiss();
                    // 清空全选标记
                    ifSelectAll = false;
                }
                else
                {
                    // Edit mode is entered only when a fresh scan finds at least one file; that
                    // scan also refills the list the adapter shows.
                    if (getLocalFiles().size() >= 1)
                    {
                        HfApplication.getInstance().saveBusinessDate("videodeleteTag", true);
                        photoEdit.setText(getStringResource(R.string.cancle));
                        // Redraws so that each row reads the new tag and swaps its type icon for a
                        // checkbox.
                        adapter.notifyDataSetChanged();
                        deletePop.showAtLocation(photoList, Gravity.BOTTOM, 0, 0);
                    }
                }
                break;
            case R.id.alarmDelete:

                // Edit mode ends at once; the popup is dismissed and the list rebuilt by the
                // LOADDATA that the thread posts when it finishes.
                deletePhoto.setVisibility(View.GONE);
                HfApplication.getInstance().saveBusinessDate("videodeleteTag", false);  
                photoEdit.setText(getStringResource(R.string.photos_fg_edit));
                // The thread deletes its own copy of the selection: select-all on the popup, still
                // showing, or a reload may change selectFiles meanwhile.
                final List<String> deleteFiles = new ArrayList<String>(selectFiles);
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // 依据选中的文件列表进行文件删除 3个文件都得操作
                         
                        String deleteName;
                        
                        for(int i=0;i<deleteFiles.size();i++)
                        {
 
                        	// Keeps the name after the last '/', so
                        	// .../raindrops/image/thum_a!b.jpeg gives thum_a!b.jpeg.
                        	deleteName=deleteFiles.get(i).substring(deleteFiles.get(i).lastIndexOf("/")+1, deleteFiles.get(i).length());
                        	System.out.println("deleteName::"+deleteName);
                        	// For img_ names only the jpeg is removed; any other name is treated
                        	// as a video's thumbnail, whose mp4 and h264 share its base name.
                        	if(deleteName.startsWith("img_"))
                        	{
                        		File imagFile=new File(deleteFiles.get(i));
                        		if(imagFile.exists())
                        		{
                        			imagFile.delete();
                        		}
                        	}
                        	else{
                        		File imagFile1=new File(deleteFiles.get(i));
                        		if(imagFile1.exists())
                        		{
                        			imagFile1.delete();
                        		}
                        		// The base name is the part before .jpeg: thum_a!b.jpeg maps to
                        		// raindrops/video/thum_a!b.mp4 and raindrops/h264/thum_a!b.h264.
                        		File videoFile=new File(Environment.getExternalStorageDirectory().getPath()+"/raindrops/video/"+deleteName.split(".jpeg" )[0]+".mp4");
                        		if(videoFile.exists())
                        		{
                        			videoFile.delete();
                        		}
                        		File h264File=new File(Environment.getExternalStorageDirectory().getPath()+"/raindrops/h264/"+deleteName.split(".jpeg" )[0]+".h264");
                        		if(h264File.exists())
                        		{
                        			h264File.delete();
                        		}
                        	}
                        	
                        }
                        // Reloads after all deletions, which also dismisses the popup and clears
                        // the selection.
                        Message m = new Message();
                        m.what = LOADDATA;
                        handler.sendMessage(m);
                    }
                }).start();

                break;

            case R.id.alarmSelectAll:

                // Toggles the selection: it selects every row unless all are already selected, in
                // which case it clears them. With no rows both counts are zero, so it clears.
                adapter.allSelect();
                // The label offers the opposite action: the select-all text when nothing is
                // selected, the not-all text otherwise.
                if (adapter.selectIsEmpty())
                {
                    photoSelectAll.setText(getStringResource(R.string.alarm_detail));
                }
                else
                {
                    photoSelectAll.setText(getStringResource(R.string.alarm_not_all));
                }
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    private String getStringResource(int id)
    {
        return context.getResources().getString(id);
    }

    /**
     * Handles each reload message; as an inner class it reads and writes the fragment's views and
     * lists directly.
     */
    @SuppressLint("HandlerLeak") class MyHandler extends Handler
    {

        @SuppressLint("NewApi") private MyHandler(Looper myLooper)
        {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case LOADDATA:
                    // A reload can arrive from the delete thread while the popup is open, so the
                    // popup is closed first.
                    if (deletePop.isShowing())
                    {
                        deletePop.dismiss();
                    }
                    photoList.doneRefresh();
                    // 选中的文件列表删除
                    selectFiles.clear();
                    // A new adapter starts with no chosen positions, which matches the
                    // just-cleared selectFiles.
                    adapter = new photoAdapter(getLocalFiles());
                    photoList.setAdapter(adapter);
                    
                    // 适配器也需要情况选中的标记列表
                    if (HfApplication.getInstance().getBusinessDate("videodeleteTag")== null || (Boolean) HfApplication.getInstance().getBusinessDate("videodeleteTag"))
                    {

                        // After a reload edit mode is always off; a missing tag on the first load
                        // is also set to false here, so later reads find a value.
                        HfApplication.getInstance().saveBusinessDate("videodeleteTag", false);
                        adapter.removeAll();
                        adapter.notifyDataSetChanged();
                        photoEdit.setText(getStringResource(R.string.photos_fg_edit));
                        photoSelectAll.setText(getStringResource(R.string.alarm_detail));
                        deletePhoto.setVisibility(View.GONE);
                        deletePop.dismiss();

                        // 清空全选标记
                        ifSelectAll = false;
                    }
                    // A second scan decides between the empty placeholder and the list; it refills
                    // the same list the new adapter holds.
                    if (getLocalFiles().size() < 1)
                    {
                        defaultPhoto.setVisibility(View.VISIBLE);
                        photoList.setVisibility(View.GONE);
                    }
                    else
                    {
                        defaultPhoto.setVisibility(View.GONE);
                        photoList.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

    }

    @SuppressLint("UseSparseArrays") class photoAdapter extends BaseAdapter
    {

        private List<PhoneFileInfo> listFiles;

        /**
         * Positions of checked rows in the order they were picked; there are no duplicates,
         * because a row is added only while unchecked and allSelect clears first.
         */
        private List<Integer> choosePositionList = new ArrayList<Integer>();
        

        private photoAdapter(List<PhoneFileInfo> listFiles)
        {
            this.listFiles = listFiles;
        }

        /**
         * 判断选中的列表是否为空
         * 
         * @return
         */
        public boolean selectIsEmpty()
        {
            return selectNum() == 0;
        }

        private int selectNum()
        {
            return choosePositionList.size();
        }

        /**
         * 全选操作，同步删除和全选按钮
         */

        public void allSelect()
        {
            int dataSize = listFiles.size();
            // Equal sizes are taken to mean all rows are selected, which relies on positions never
            // repeating.
            if (dataSize != choosePositionList.size())
            {
                deletePhoto.setVisibility(View.VISIBLE);
                choosePositionList.clear();
                selectFiles.clear();
                for (int i = 0; i < dataSize; i++)
                {
                    choosePositionList.add(i);
                    selectFiles.add(listFiles.get(i).getFilePath());

                }
                // The button text is prefix, count, then suffix; with 4 rows it reads
                // photos_edit_select, then 4, then photos_edit_select_delete.
                deletePhoto.setText(getStringResource(R.string.photos_edit_select) + selectNum()
                        + getStringResource(R.string.photos_edit_select_delete));
            }
            else
            {
                removeAll();
                deletePhoto.setVisibility(View.GONE);
            }
        }

        /**
         * 删除选中的列表
         * 
         * @param i
         */
        private void removeItem(int i)
        {
            // Integer.valueOf makes this remove the value i and not the element at index i; with
            // chosen positions [3, 0], removing 0 by index would drop 3.
            choosePositionList.remove(Integer.valueOf(i));
           
            // The path is looked up by position, so it must come from the same list the position
            // was added from.
            String deName=listFiles.get(i).getFilePath();           
            selectFiles.remove(deName);
        }

        public void removeAll()
        {

            choosePositionList.clear();
            selectFiles.clear();

        }

        private void addItem(int i)
        {
            choosePositionList.add(Integer.valueOf(i));
            String addName=listFiles.get(i).getFilePath();
            selectFiles.add(addName);

        }

        /**
         * 根据位置判断是否是选中的条目
         * 
         * @param position
         * @return
         */
        private boolean isChecked(int position)
        {
        	// Linear scan of up to checkNum entries that stops as soon as a stored position equals
        	// the given one.
        	int checkNum = choosePositionList.size();
            int position2;
            boolean isTrue = false;
            Iterator<Integer> iter = choosePositionList.iterator();
            for (int i = 0; i < checkNum; i++)
            {
                position2 = iter.next();
                if (position2 == position)
                {
                    isTrue = true;
                    break;
                }
            }

            return isTrue;

        }


        @Override
        public int getCount()
        {
            return listFiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listFiles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // The holder caches the child lookups, so a recycled row only rebinds its data.
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.photos_adapter_layout, null);

                holder.data = (TextView) convertView.findViewById(R.id.data);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.selectCheck = (CheckBox) convertView.findViewById(R.id.selectCheck);
                holder.videoOrImage = (ImageView) convertView.findViewById(R.id.imageOrVideo);
                holder.videoTop = (ImageView) convertView.findViewById(R.id.videoTop);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.imageFram=(FrameLayout)convertView.findViewById(R.id.imageFram);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Stores the row's current position on the checkbox, because a recycled view may have
            // shown a different row before.
            holder.selectCheck.setTag(Integer.valueOf(position));
            final String fileName = listFiles.get(position).getFileName();
            System.out.println("fileName"+position+"::"+fileName);
            /**
             * 判断条目是否为视频 进行相应的界面处理
             */
            if (fileName.startsWith("thum_"))
            {
                // thum_ names get the video overlay and the record icon; all other names get the
                // camera icon.
                holder.videoTop.setVisibility(View.VISIBLE);
                holder.videoOrImage.setImageResource(R.drawable.ico_myphoto_record);
            }
            else
            {
                holder.videoTop.setVisibility(View.GONE);
                holder.videoOrImage.setImageResource(R.drawable.ico_myphoto_camera);
            }
            
            holder.imageFram.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Only img_ names open the gallery; any other name, thum_ or not, opens the
					// player on the mp4 with the same base name in raindrops/video.
					if(fileName.startsWith("img_"))
					{
					   Intent i=new Intent(context,ImageGalleryActivity.class);
                       i.putExtra("imageUrl", listFiles.get(position).getFilePath());
                       i.putExtra("data", (fileName.split("!")[0]).split("_")[1]);
                       i.putExtra("fromlocal", true);
                       startActivity(i);
					}
					else
					{
						String videoPath=Environment.getExternalStorageDirectory().getPath()+"/raindrops/video/"+fileName.split(".jpeg")[0]+".mp4";
						Intent intent=new Intent(context,LocalVideoPlayer.class);
						intent.putExtra("videoPath", videoPath);
						startActivity(intent);
					}
				}
			});
            
            
            
            /**
             * 条目时间和日期显示
             */
            String data = (fileName.split("!")[0]).split("_")[1];
            // For thum_day1!10,20,30.jpeg the row shows day1 and 10:20:30, because commas become
            // colons for display.
            String time = (fileName.split("!")[1]).split(".jpeg")[0];
            holder.data.setText(data);
            holder.time.setText(time.replace(",", ":"));

            // 对业务数据空指针的处理

            boolean dele = false;

            // A missing tag counts as not editing.
            if (HfApplication.getInstance().getBusinessDate("videodeleteTag")!=null)
            {
                dele = (Boolean) HfApplication.getInstance().getBusinessDate("videodeleteTag");
            }

            // 根据编辑状态切换checkbox的显示
            if (dele)
            {
                // While editing, the checkbox takes the place of the type icon.
                holder.videoOrImage.setVisibility(View.GONE);
                holder.selectCheck.setVisibility(View.VISIBLE);

            }
            else
            {
                holder.selectCheck.setVisibility(View.GONE);
                holder.videoOrImage.setVisibility(View.VISIBLE);
            }

            System.out.println("setTag::::::::::::" + position);
            // The checked state is set on every bind, so a recycled checkbox never keeps another
            // row's tick.
            if (isChecked(position))
            {
                holder.selectCheck.setChecked(true);
            }
            else
            {
                holder.selectCheck.setChecked(false);
            }
            // checkbox选中的监听
            holder.selectCheck.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the tag rather than the captured position, so the listener follows the
                    // row this view shows now.
                    int pos = (Integer) v.getTag();
                    if (isChecked(pos))
                    {
                        removeItem(pos);
                        if (selectFiles.size() == 0)
                        {
                            deletePhoto.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // The delete button appears when the first item is picked, before it is
                        // added.
                        if (selectFiles.size() == 0)
                        {
                            deletePhoto.setVisibility(View.VISIBLE);
                        }
                        addItem(pos);

                    }
                    // When every row is picked the popup label switches to the not-all text;
                    // otherwise it offers select-all.
                    if (selectNum() == listFiles.size())
                    {
                        photoSelectAll.setText(getString(R.string.alarm_not_all));
                    }
                    else
                    {
                        photoSelectAll.setText(getString(R.string.alarm_detail));
                    }
                    deletePhoto.setText(getStringResource(R.string.photos_edit_select) + selectNum()
                            + getStringResource(R.string.photos_edit_select_delete));

                }
            });
            ImageLoaderUtil.getImageLoader().displayImage("file://"+listFiles.get(position).getFilePath(), 
                    holder.image, getDefDsiImgOpt());
            return convertView;
        }

        class ViewHolder
        {
            ImageView image;
            ImageView videoOrImage;
            ImageView videoTop;
            CheckBox selectCheck;
            TextView data;
            TextView time;
            FrameLayout imageFram;

        }

    }

	/**
	 * Handles the back action in edit mode. It returns false only when the tag is false; when the
	 * tag is true or missing, it leaves edit mode, restores the labels and returns true.
	 */
	public boolean backSeclect() 
	{
		if(HfApplication.getInstance().getBusinessDate("videodeleteTag")!=null&&!(Boolean)HfApplication.getInstance().getBusinessDate("videodeleteTag"))
		{
			return false;
		}
		else
		{
			// The same reset as leaving edit mode through the edit label.
			HfApplication.getInstance().saveBusinessDate("videodeleteTag", false);
            adapter.removeAll();
            adapter.notifyDataSetChanged();
            photoEdit.setText(getStringResource(R.string.photos_fg_edit));
            deletePhoto.setVisibility(View.GONE);
            deletePop.dismiss();
            ifSelectAll=false;
            photoSelectAll.setText(getStringResource(R.string.alarm_detail));
			return true;
		}		
	}
}
