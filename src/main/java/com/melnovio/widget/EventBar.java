/*
 * Shows one status message at a time in a scrolling single-line bar, and keeps a list of events
 * sorted by importance whose head is what the bar displays. addEvent and removeEvent change the
 * list, then call showEvent or hideEvent. showEvent uses the handler to start a 3-second timer for
 * levels below LEVEL_ERROR, and the handler's MSG_INVISIBLE plays the hide animation before making
 * the bar invisible. isShowing, pendingHide and currentEvent are shared between these paths and
 * the handler, so a hide requested while the bar is shown runs in two passes: first animate out,
 * then clear the text. The same list backs the optional EventListFragment, which is refreshed
 * after each change, and events are written to a FlightRecorder while one is attached.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.airselfie2.R;
import com.melnovio.util.FlightRecorder;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventBar extends CustomFontTextView {
	/**
	 * The message the handler uses to hide the bar, either after the auto-hide delay or at once
	 * from hideEvent.
	 */
	private static final int MSG_INVISIBLE = 1;
	private static final String TAG = "EventBar";
	/**
	 * Indexed directly by EventItem.level in the list adapter, so only levels 0 to 4 can be drawn
	 * there; LEVEL_BAR_ONLY (-1) never enters the list because isFilteredOut shows it without adding
	 * it.
	 */
	private static int[] LEVEL_COLORS = {
			Color.argb(255, 0x15, 0x7E, 0xFB),
			Color.argb(255, 0x15, 0x7E, 0xFB),
			Color.argb(255, 0xFF, 0x9C, 0x00),
			Color.argb(255, 0xFF, 0x00, 0x00),
			Color.argb(255, 0xFF, 0x00, 0x00),
	};

    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * True from showEvent until the hide animation, or the immediate hide, ends; hideEvent uses it
     * to choose between animating out and clearing the text.
     */
    private boolean isShowing = false;
    /**
     * Set by hideEvent so that, once the bar is invisible, the handler calls hideEvent again to
     * clear currentEvent and the text; a timed hide leaves it false and keeps both.
     */
    private boolean pendingHide = false;
    /**
     * Stored events, kept sorted by EventItem.compareEvents so index 0 is the most important; this
     * same list object is handed to the list fragment.
     */
    private ArrayList<EventItem> events;
    /**
     * The event last shown from the list, used by showEvent to skip re-showing the same text and
     * level.
     */
    private EventItem currentEvent;
    private EventListFragment listFragment;
    private FlightRecorder flightRecord;

    /**
     * Runs on the looper of the thread that built the view, so hides and visibility changes happen
     * on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_INVISIBLE:
                    Log.i(TAG, "### MSG_INVISIBLE");
                    if (hideAnimation != null) {
                        // A new listener is set on each hide, so the end callback reads
                        // pendingHide as it stands when the animation finishes.
                        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {
                            }

                            public void onAnimationEnd(Animation anim) {
                                setVisibility(View.INVISIBLE);
                                isShowing = false;
                                // Second pass of hideEvent: with isShowing now false, it resets
                                // currentEvent and the text.
                                if (pendingHide) {
                                    pendingHide = false;
                                    hideEvent();
                                }
                            }

                            public void onAnimationRepeat(Animation anim) {
                            }
                        });
                        startAnimation(hideAnimation);
                    } else {
                        // Without a hide animation, the same steps run at once.
                        setVisibility(View.INVISIBLE);
                        isShowing = false;
                        if (pendingHide) {
                            pendingHide = false;
                            hideEvent();
                        }
                    }
                    break;
            }
        }
    };

    public EventBar(Context context) {
		super(context);
        events = new ArrayList<EventItem>();
        setupAppearance();
	}

	public EventBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        events = new ArrayList<EventItem>();
        setupAppearance();
	}

	public EventBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        events = new ArrayList<EventItem>();
        setupAppearance();
	}

	/**
	 * Does nothing in the layout editor or while no recorder is attached; each line is the event
	 * text followed by the action name.
	 */
	private void logEvent(EventItem event, String msg) {
		if (isInEditMode()) return;
		if (flightRecord != null) {
			String line = event.text + "    " + msg;
			flightRecord.record("events", line);
		}
	}

	/**
	 * Returns true when the event must not be queued. As a side effect, LEVEL_BAR_ONLY events are
	 * shown right away, without being stored.
	 */
	private boolean isFilteredOut(EventItem event, int threshold) {
		if (event != null) {
			if (event.level == EventItem.LEVEL_BAR_ONLY) {
				Log.i(TAG, "## LEVEL_BAR_ONLY  " + event.text);
				showEvent(event);
				return true;
			} else if (event.level < threshold) {
				return true;
			}
		}
		// Reaching here with a non-null event means its level is at or above the threshold, so it
		// is kept; a null event is always dropped.
		return event == null;
	}

    /**
     * Linear search by EventItem.equals, so only text and level matter; with remove set, only the
     * first match is taken out of the list.
     */
    private boolean containsEvent(EventItem item, boolean remove) {
        boolean found = false;
        int i;

        for (i = 0; i < events.size(); i++) {
            if (events.get(i).equals(item)) {
                found = true;
                break;
            }
        }
        if (remove && found) {
            events.remove(i);
        }
        return found;
    }

	private void showEvent(EventItem event) {
        // The same text and level is not restarted, so its hide timer is left running, unless it
        // is being hidden.
        if (currentEvent != null && currentEvent.equals(event) && !pendingHide) return;   // prevent duplicating
        // A LEVEL_BAR_ONLY event is displayed without becoming currentEvent, so the next queued
        // event is still treated as new by the duplicate check.
        if (event.level != EventItem.LEVEL_BAR_ONLY) {
            currentEvent = event;
        }
		Log.i(TAG, "## showEvent  " + event.text + ", " + event.level);
		setVisibility(View.VISIBLE);
		setText(event.text);
		if(showAnimation != null){
			startAnimation(showAnimation);
		}
		isShowing = true;
		// A hide still pending from a removal would take the new event away again.
		pendingHide = false;
		if (handler.hasMessages(MSG_INVISIBLE)) {
			handler.removeMessages(MSG_INVISIBLE);
		}
		// Levels below LEVEL_ERROR (3), including LEVEL_BAR_ONLY, hide themselves after 3000 ms;
		// higher levels stay until they are removed or replaced.
		if (event.level < EventItem.LEVEL_ERROR) {
			handler.sendEmptyMessageDelayed(MSG_INVISIBLE, 3000);
		}
	}

	private void setupAppearance() {
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		// The marquee only scrolls while the view is selected, and a repeat limit of -1 makes it
		// scroll without end.
		setSelected(true);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
        setMarqueeSpeed(250.f);
        showAnimation = null;
        hideAnimation = null;
	}

	private void hideEvent() {
		// A shown bar is hidden in two steps through the handler; a bar that is already hidden
		// just drops its text and current event.
		if (isShowing) {
			pendingHide = true;
			// Dropping the delayed auto-hide before posting keeps a second hide from arriving
			// later.
			if (handler.hasMessages(MSG_INVISIBLE)) {
				handler.removeMessages(MSG_INVISIBLE);
			}
			handler.sendEmptyMessage(MSG_INVISIBLE);
		} else {
			currentEvent = null;
			setText("");
		}
	}

	public void detachFlightRecord() {
		if (isInEditMode()) {
			return;
		}
		flightRecord = null;
	}

	/**
	 * Stored events must have a level of at least 0, the flight screens' flight-mode events. The
	 * list is kept sorted with the most important first, and the head is what the bar shows.
	 */
	public void addEvent(EventItem item) {
        // Duplicates by text and level are rejected before filtering, so re-adding a stored event
        // keeps its original time and place.
        if (containsEvent(item, false)) {
            Log.w(TAG, "already exists:" + item.toString());
            return;
        }
		// Threshold 0 rejects negative levels other than LEVEL_BAR_ONLY, which is shown here and
		// never stored.
		if (isFilteredOut(item, 0)) return;
		logEvent(item, "added");
		if (events.size() == 0) {
			events.add(item);
			showEvent(item);
		} else {
			// Example: with only error "A" stored, adding info "B" sorts to [A, B]; the head is
			// still A, so the bar is left alone. Adding level 4 "C" gives [C, A, B], and C is
			// shown.
			EventItem head = events.get(0);
			events.add(item);
			Collections.sort(events);
			if (head.equals(events.get(0))) {
                // no new event to show if the list head remains the same
				if (listFragment != null) listFragment.refreshAdapter();
                return;
			}
			showEvent(events.get(0));
		}

		if (listFragment != null) {
			listFragment.refreshAdapter();
		}
	}

	public void clearEvents() {
        // The bar is hidden before the list is emptied; the hide may still be animating when this
        // method returns.
        hideEvent();
		events.clear();
		if (listFragment != null) {
			listFragment.refreshAdapter();
		}
	}

	public void removeEvent(EventItem item) {
        if (!containsEvent(item, true)) {
            // A LEVEL_BAR_ONLY event is shown without being stored; it goes while it is shown.
            if (item.level == EventItem.LEVEL_BAR_ONLY && item.text.contentEquals(getText())) {
                hideEvent();
                return;
            }
            Log.w(TAG, "Event:" + item.toString() + " not exists");
            return;
        }
		logEvent(item, "removed");
		// Showing the head again does nothing while it is still currentEvent, so removing a lower
		// entry leaves the bar as it is; removing the head shows the next one.
		if (events.size() != 0){
			showEvent(events.get(0));
		} else {
			hideEvent();
		}
		if (listFragment != null) {
			listFragment.refreshAdapter();
		}
	}

	/**
	 * The fragment gets the events list and is kept, so addEvent and removeEvent refresh it until
	 * releaseListFragment is called.
	 */
	public EventListFragment createListFragment() {
		listFragment = EventListFragment.newInstance(events);
		return listFragment;
	}

	public void releaseListFragment() {
		listFragment = null;
	}

	public ArrayList<EventItem> getEvents() {
		return events;
	}

	/**
	 * 0 clears the animations, 1 uses the top-dialog pair and 2 the bottom-dialog pair; any other
	 * value leaves the current ones.
	 */
	public void setAnimation(int value) {
		switch (value) {
			case 0:
				showAnimation = null;
				hideAnimation = null;
				return;
			case 1:
				showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.top_dialog_in);
				hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.top_dialog_exit);
				return;
			case 2:
				showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_dialog_in);
				hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_dialog_exit);
				return;
		}
	}

	public void setFlightRecord(FlightRecorder flightRecord) {
		if (isInEditMode()) {
			return;
		}
		// Only the first recorder is kept until detachFlightRecord clears it; on attach, events
		// already stored are written with an empty action.
		if (this.flightRecord == null) {
			this.flightRecord = flightRecord;
			// log the events added before the recorder was attached
			for (EventItem item : events) {
				logEvent(item, "");
			}
		}
	}

    /**
     * Lists the stored events, each row colored by level and stamped with its time.
     */
    public static class EventListFragment extends android.support.v4.app.Fragment {
		public EventListFragment() {
		}

        private ListView listView;

		public static EventListFragment newInstance(ArrayList<EventItem> list) {
			EventListFragment fragment = new EventListFragment();
			Bundle args = new Bundle();
			args.putParcelableArrayList("list", list);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Does nothing before onCreateView, which builds the adapter on the same live list.
		 */
		void refreshAdapter() {
			if (listView == null) return;
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_event_list, container, false);
			listView = view.findViewById(R.id.event_list);
			Bundle args = getArguments();
			if (args != null) {
				// Without arguments or a list the view gets no adapter, and refreshAdapter then
				// does nothing.
				ArrayList<EventItem> list = args.getParcelableArrayList("list");
				if (list != null) {
					listView.setAdapter(new EventListAdapter(getActivity(), R.layout.event_list_item, list));
				}
			}
			return view;
		}

        static class EventListAdapter extends ArrayAdapter<EventItem> {

            private LayoutInflater inflater;
            private int layoutResId;

            EventListAdapter(Context context, int resId, List<EventItem> list) {
				super(context, resId, list);
                layoutResId = resId;
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated only when no recycled view is passed in.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, parent, false);
				}
				TextView text1 = convertView.findViewById(android.R.id.text1);
				TextView text2 = convertView.findViewById(android.R.id.text2);
				EventItem event = getItem(position);
				if (event != null) {
					text1.setText(event.text);
					text1.setTextColor(LEVEL_COLORS[event.level]);
					// java.sql.Time prints the creation time as hh:mm:ss in the local time zone.
					text2.setText(new Time(event.time).toString());
				}
				return convertView;
			}

        }

    }

    /**
     * An event message with a level and a creation time; the bar's list relies on its ordering and
     * equality.
     */
    public static class EventItem implements Parcelable, Comparable {
        public static final int LEVEL_INFO = 1;
        public static final int LEVEL_ERROR = 3;
        public static final int LEVEL_BAR_ONLY = -1;

        String text;
        int level;
        /**
         * Milliseconds since the epoch, set on construction and carried through the parcel.
         */
        long time;

        /**
         * Reads the fields in the order writeToParcel writes them: text, level, time.
         */
        protected EventItem(Parcel in) {
            text = in.readString();
            level = in.readInt();
			time = in.readLong();
		}

        public static final Creator<EventItem> CREATOR = new Creator<EventItem>() {
            @Override
            public EventItem createFromParcel(Parcel source) {
                return new EventItem(source);
            }

            @Override
            public EventItem[] newArray(int size) {
                return new EventItem[size];
            }
        };

        public EventItem(String text, int level) {
            this.text = text;
            this.level = level;
			this.time = System.currentTimeMillis();
        }

        /**
         * Higher levels sort first: level 3 against level 1 gives -1, so the error comes before
         * the info. For equal levels, times 2000 against 1000 also give -1 for the later one.
         */
        public int compareEvents(EventItem another) {
            if (level > another.level) return -1;
            else if (level < another.level) return 1;
			// if two events are of same level, the late ones are more important
			else if (time > another.time) return -1;
			else if (time < another.time) return 1;
            else return 0;
        }


        @Override
        public int compareTo(Object another) {
            return compareEvents((EventItem)another);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Time is not compared, so two events with the same text and level match even when
            // created apart; addEvent and removeEvent rely on this.
            if (o instanceof EventItem) {
                EventItem another = (EventItem)o;
                if (text.equals(another.text) && (level == another.level)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "EventItem{" +
                    "text='" + text + '\'' +
                    ", level=" + level +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(level);
			dest.writeLong(time);
        }
    }
}
