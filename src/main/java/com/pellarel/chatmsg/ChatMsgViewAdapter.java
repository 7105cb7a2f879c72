/*
 * Adapts a list of ChatMsgEntity to a ListView using two row layouts, picked by each entity's
 * msgType. getItemViewType and getViewTypeCount tell the ListView which recycled row fits which
 * message. getView then fills that row through the ViewHolder kept in its tag, and loads the
 * avatar through the shared ImageLoaderUtil loader.
 */
package com.pellarel.chatmsg;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.smallraindrops.again.R;

/**
 * The chat list: others' messages in the left bubble, one's own in the right one. Shows the
 * caller's list itself, so messages appended to it show after notifyDataSetChanged.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	/**
	 * Row types as getItemViewType reports them: IMVT_COM_MSG (0) for msgType true and IMVT_TO_MSG
	 * (1) for false, both within 0 to getViewTypeCount()-1 as BaseAdapter requires.
	 */
	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;
	private DisplayImageOptions options;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		// One options object is built here and reused for every row, with the same head drawable
		// given for all three drawable arguments.
		options = ImageLoaderUtil.getDsiplayImageOptions(R.drawable.ico_mysetting_head_nor,
				R.drawable.ico_mysetting_head_nor, R.drawable.ico_mysetting_head_nor, true, true);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return coll.get(position).getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
	}

	public int getViewTypeCount() {
		// Must stay 2 to match the two values getItemViewType returns; a smaller count would let a
		// left-bubble row be recycled for a right-bubble message.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			// The layout is chosen only when inflating; a reused convertView already has the right
			// one, because the ListView only hands back rows of the same view type.
			convertView = mInflater.inflate(entity.getMsgType() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, null);
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.ivUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			convertView.setTag(viewHolder);
		} else {
			// A reused row carries the ViewHolder set above, so no findViewById runs while
			// scrolling.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvSendTime.setText(entity.getDate());
		viewHolder.tvUserName.setText(entity.getName());
		viewHolder.tvContent.setText(entity.getMessage());
		ImageLoaderUtil.getImageLoader().displayImage(entity.getUserIcon(), viewHolder.ivUserHead, options);
		return convertView;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView ivUserHead;
	}
}
