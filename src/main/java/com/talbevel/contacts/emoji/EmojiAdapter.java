/*
 * Lays out the emoji of every provider category as one flat RecyclerView list. computeOffsets
 * records where each category starts, and the holder maps a flat position back to a category and
 * an index to pick the emoji, its current skin and its drawable. Padding doubles on the first and
 * last rows of each section. A two-thread task queue can load drawables off the main thread: a
 * task stores the result in the ImageView tag and posts message 1 to the handler, which applies
 * that tag. The queue is created disabled, and release drops the host, categories, provider and
 * queue.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbevel.contacts.R;

import java.util.ArrayList;

public class EmojiAdapter extends RecyclerView.Adapter {
	/**
	 * Start position of each category in the flat list, filled by computeOffsets; for category
	 * sizes 3, 5 and 2 it holds 0, 3 and 8.
	 */
	int[] sectionOffsets;
	EmojiPanel host;
	int count = 0;
	/**
	 * Taken from host.getRowCount() and used in bind as the number of items per row when choosing
	 * edge padding.
	 */
	int columns;
	int mPadding = 0;
	ArrayList<EmojiCategory> categories;
	int selectedIndex = -1;
	EmojiProvider provider;
	Rect bounds = new Rect();
	
	/**
	 * Runs on the thread that created the adapter and applies the Drawable that a loader task left
	 * in the view's tag; a tag holding anything else is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			case 1: {
				Object obj = msg.obj;
				if ((obj == null) || (!(obj instanceof ImageView))) {
					return;
				}
				ImageView image = ((ImageView)obj);
				Drawable drawable = null;
				Object o = image.getTag();
				if (o != null && o instanceof Drawable){
					drawable = (Drawable)o;
					image.setImageDrawable(drawable);
				}
				break;
			}
			}
		}
	};
	
	class PendingImage {
		private int position;
		private Context context;
		String text;
		ImageView imageView;
	}
	AsyncTaskQueue<PendingImage> loader = new AsyncTaskQueue<PendingImage>(2);

	public EmojiAdapter(final Context context, EmojiPanel host) {
		this.loader.setEnabled(false);
		this.host = host;
		columns = this.host.getRowCount();
		this.computeOffsets();
		mPadding = context.getResources().getDimensionPixelOffset(R.dimen.emoji_horizontal_padding);

		loader.setCallback(new AsyncTaskQueue.TaskCallback<PendingImage>() {
			@Override
			public void process(PendingImage request) {
				// Tasks are dropped when there is no provider, the view is detached or hidden, or
				// the tag no longer matches the request, so a recycled view does not receive
				// another item's image.
				if (provider == null) {
					return;
				}
				ImageView imageView = request.imageView;
				if ((imageView == null) || (imageView.getParent() == null) || (imageView.getVisibility() != View.VISIBLE)) {
					return;
				}
				Object tag = imageView.getTag();
				if (tag == null) {
					return;
				}
				// A String tag is an image file path; an Integer tag is a drawable resource id,
				// which must equal the request's position field.
				if ((tag instanceof String)) {
					if (!TextUtils.equals((String) tag, request.text)) {
						return;
					}
					try {
						imageView.setTag(loadEmojiDrawable(context, request.text));
					} catch (Exception e) {
					}
				} else if ((tag instanceof Integer) && ((Integer) tag).intValue() == request.position
						&& request.context != null) {
					try {
						imageView.setTag(ContextCompat.getDrawable(request.context, request.position));
					} catch (Exception e) {
					}
				}
				// The message is sent even when loading threw; the tag then still holds the String
				// or Integer, and the handler does nothing.
				Message msg = handler.obtainMessage(1);
				msg.obj = imageView;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public int getItemCount() {
		return count;
	}

	Drawable loadEmojiDrawable(Context context, String path) {
		EmojiProvider provider = this.provider;
		if (provider == null) {
			return null;
		}
		// Decodes the file at path. The target density is the screen density times the provider's
		// scale, so a scale of 0.5 at 480 dpi sets 240.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), path);
		float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		bitmapDrawable.setTargetDensity((int) (provider.getScale() * densityDpi));
		return bitmapDrawable;
	}

	public EmojiViewHolder newViewHolder(ViewGroup parent, int viewType) {
		return new EmojiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((EmojiViewHolder) viewHolder, position);
	}
	
	public void bindItem(EmojiViewHolder holder, int position) {
		holder.bind(position);
	}
	

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.newViewHolder(parent, viewType);
	}

	/**
	 * Must run before binding, since bind and the section lookups read sectionOffsets, categories
	 * and count; it also refreshes provider from host.emojiManager.
	 */
	public void computeOffsets() {
		provider = host.emojiManager;
		categories = provider.getCategories();
		sectionOffsets = new int[categories.size()];

		this.count = 0;
		for (int i = 0; i < categories.size(); ++i) {
			this.sectionOffsets[i] = this.count;
			EmojiCategory category = categories.get(i);
			this.count = this.count + category.list.size();
		}
	}

	public int getPadding() {
		return mPadding;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	/**
	 * A negative section maps to 0; a section past the end throws.
	 */
	public int getSectionStart(int section) {
		return section < 0 ? 0 : this.sectionOffsets[section];
	}

	/**
	 * With offsets 0, 3 and 8 and a count of 10, section 1 ends at 7 (one before the next start)
	 * and section 2, the last, ends at 9.
	 */
	public int getSectionEnd(int section) {
		int i = 0;
		if (section < this.sectionOffsets.length - 1) {
			i = this.sectionOffsets[section + 1] - 1;
		} else {
			i = this.count - 1;
		}

		return i;
	}

	/**
	 * A linear scan. A position past every section leaves the loop at sectionOffsets.length and is
	 * clamped to the last section; with no categories the result is 0.
	 */
	public int getSectionIndex(int position) {
		int index;
		if (this.categories != null && this.categories.size() > 0) {
			for (index = 0; index < this.sectionOffsets.length; ++index) {
				int j = this.categories.get(index).list.size();
				if (position >= this.sectionOffsets[index] && position < this.sectionOffsets[index] + j) {
					break;
				}
			}
		} else {
			index = 0;
		}

		if (index > this.sectionOffsets.length - 1) {
			index = this.sectionOffsets.length - 1;
		}
		return index;
	}

	public int[] getSectionOffsets() {
		return this.sectionOffsets;
	}

	public void release() {
		this.host = null;
		this.categories = null;
		this.provider = null;
		this.loader.clear();
		this.loader.setCallback(null);
		this.loader = null;
	}

	class EmojiViewHolder extends RecyclerView.ViewHolder {
		private String code;
		private int position;
		private Emoji emoji = null;
		private String text = null;
		ImageView imageView;

		public EmojiViewHolder(View itemView) {
			super(itemView);
			this.imageView = ((ImageView) itemView.findViewById(R.id.emoji_img));
			itemView.setBackgroundResource(R.drawable.emoji_item_bg_compat);
			itemView.setTag(this.emoji);
		}

		public void bind(int index) {
			// After release host is null, so binding stops here.
			if (host == null) {
				return;
			}
			this.position = index;
			int sectionIndex = getSectionIndex(index);
			int sectionStart = sectionOffsets[sectionIndex];
			this.emoji = categories.get(sectionIndex).list.get(index - sectionStart);
			
			Emoji displayEmoji = this.emoji;
			if (this.emoji.curSkin != null) {
				displayEmoji = this.emoji.curSkin;
			}
			this.text = displayEmoji.text;
			this.code = displayEmoji.code;
			// A blank entry is made invisible rather than gone, so it keeps its grid slot.
			if (TextUtils.isEmpty(this.text)) {
				this.itemView.setVisibility(View.INVISIBLE);
				this.imageView.setImageDrawable(null);
			} else {
				this.itemView.setVisibility(View.VISIBLE);
				if (provider.isTextMode()) {
					this.imageView.setVisibility(View.GONE);
				} else {
					this.imageView.setVisibility(View.VISIBLE);
					
					Drawable drawable = null;	
					// Entries the provider marks as a style switch show a fixed icon instead of
					// their own image; a failed load leaves the image cleared.
					if (provider.isStyleSwitch(displayEmoji)) {
						try {
							drawable = ContextCompat.getDrawable(host.getContext(), R.mipmap.ic_emoji_style_switch);
						} catch (Exception ex) {}
					} else {
						try {
							drawable = EmojiManager.getEmojiDrawable(host.getContext(), displayEmoji);
						} catch (Exception ex) {}
					}
					imageView.setImageDrawable(drawable);
				}
			}

			// the first and last rows of a section get double side padding
			int i = mPadding;
			// For a section spanning positions 16 to 40 with 8 columns, 16 to 23 get double left
			// padding and 33 to 40 get double right padding.
			if (index < sectionStart + columns) {
				i = mPadding * 2;
			}
			int j = mPadding;
			if (index > (getSectionEnd(sectionIndex) - columns)) {
				j = mPadding * 2;
			}
			this.itemView.setPadding(i, 0, j, 0);
			// The tag carries the base emoji, not the skin variant that was drawn.
			this.itemView.setTag(this.emoji);
		}
	}
}
