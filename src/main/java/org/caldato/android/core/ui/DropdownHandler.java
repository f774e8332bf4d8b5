package org.caldato.android.core.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Controller of a popup-list under the view
 */
public class DropdownHandler {

	private final Handler		handler		= new Handler();
	/**
	 * One object serves as the list adapter, text watcher, item click listener, blanket touch
	 * listener and the delayed task posted by showDropdown.
	 */
	private final InterfaceImplementer ii	= new InterfaceImplementer(this);
	private final Context		context;
	private final EditText		editText;
	private final FrameLayout	listBlanket;
	private final ListView		list;
	/**
	 * True only while setText writes the text, so the onTextChanged it triggers posts no dropdown
	 * update.
	 */
	private boolean progSet;
	private boolean inited;
	private int childHeight;
	private int topDelta;

	/**
	 * Constructor
	 * 
	 * @param editText
	 *            - the target view
	 */
	public DropdownHandler(EditText editText) {
		context = editText.getContext();
		this.editText = editText;
		editText.addTextChangedListener(ii);
		listBlanket = new FrameLayout(context);
		listBlanket.setOnTouchListener(ii);
		list = new ListView(context);
		list.setOnItemClickListener(ii);
	}

	/**
	 * Initialization
	 * 
	 * @param ddp
	 *            - interface of the lists inhabitant
	 * @param rootView
	 *            - root for dropdown in it
	 * @return this, for chaining
	 */
	public DropdownHandler init(DropdownParent ddp, FrameLayout rootView) {
		ii.ddp = ddp;
		// The blanket and list are added to rootView only on the first call. Later calls only
		// replace ddp, and a different rootView is ignored.
		if (!inited) {
			rootView.addView(listBlanket);
			listBlanket.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			listBlanket.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			((FrameLayout.LayoutParams) listBlanket.getLayoutParams()).gravity = Gravity.TOP | Gravity.LEFT;
			listBlanket.addView(list);
			((FrameLayout.LayoutParams) list.getLayoutParams()).gravity = Gravity.TOP | Gravity.LEFT;
			if (ddp != null) {
				ddp.formatList(this, list);
			}
			// The row height used to size the list comes from measuring a sample row with the same
			// element formatting. The raw 1000 as a MeasureSpec has zero mode bits, so it means
			// UNSPECIFIED.
			TextView sample = new TextView(context);
			sample.setText("test");
			if (ddp != null) {
				ddp.formatElement(this, sample);
			}
			sample.measure(1000, 1000);
			childHeight = sample.getMeasuredHeight();
			inited = true;
		}
		return this;
	}

	/**
	 * Sets top delta
	 * 
	 * @param topDelta
	 *            - top delta in dp
	 * @return this, for chaining
	 */
	public DropdownHandler setTopDelta(int topDelta) {
		// Converts dp to px and truncates, e.g. 10 dp at density 2.0 gives 20 px.
		this.topDelta = (int) (topDelta * context.getResources().getDisplayMetrics().density);
		return this;
	}

	/**
	 * Sets the elements to show in list
	 * 
	 * @param elements
	 *            - list elements
	 */
	public void setElements(String[] elements) {
		ii.elements = elements;
		// An empty array hides the dropdown instead of showing an empty list.
		if (elements.length > 0) {
			listBlanket.setVisibility(View.VISIBLE);
			list.setAdapter(ii);
			// The list's top is the bottom of the edit text, minus topDelta, in coordinates of the
			// blanket's parent.
			int listTop = getTop(editText, (View) listBlanket.getParent()) + editText.getHeight() - topDelta;
			int listLeft = getLeft(editText, (View) listBlanket.getParent());
			// Space left below the edit text, reduced by topDelta once more.
			int maxHeightPlace = ((View) listBlanket.getParent()).getHeight() - listTop - topDelta;
			int listExtrasHeight = list.getPaddingTop() + list.getPaddingBottom() + 2 * list.getVerticalFadingEdgeLength();
			int maxHeightList = listExtrasHeight + elements.length * childHeight + (elements.length - 1) * list.getDividerHeight();
			// Only whole rows are allowed. For example, with space 500, extras 10, divider 1 and
			// row 40, (500-10+1)/41 gives 11 rows. The height is then 10+11*40+10*1 = 460. Three
			// elements would need only 132, and the smaller value wins.
			int maxVisibleElements = (maxHeightPlace - listExtrasHeight + list.getDividerHeight())
					/ (childHeight + list.getDividerHeight());
			maxHeightPlace = listExtrasHeight + maxVisibleElements * childHeight + (maxVisibleElements - 1) * list.getDividerHeight();
			// The list is as wide as the edit text.
			list.getLayoutParams().width = editText.getWidth();
			list.getLayoutParams().height = Math.min(maxHeightPlace, maxHeightList);
			((FrameLayout.LayoutParams) list.getLayoutParams()).topMargin = listTop;
			((FrameLayout.LayoutParams) list.getLayoutParams()).leftMargin = listLeft;
		} else {
			listBlanket.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests to hide possible dropdown
	 */
	public void hideDropdown() {
		showKeyboard(editText, false);
		listBlanket.setVisibility(View.GONE);
	}

	/**
	 * Requests to show possible dropdown
	 */
	public void showDropdown() {
		// Skipped for programmatic text. Otherwise the update runs 80 ms later on this handler's
		// thread.
		if (!progSet) {
			handler.postDelayed(ii, 80);
		}
	}

	/**
	 * Requests to show keyboard and dropdown
	 */
	public void requestFocus() {
		editText.requestFocus();
		showKeyboard(editText, true);
		showDropdown();
	}

	/**
	 * @return top of the view to given root view
	 */
	public int getTopTo(View v) {
		return getTop(editText, v);
	}

	/**
	 * @return left of the view to given root view
	 */
	public int getLeftTo(View v) {
		return getLeft(editText, v);
	}

	/**
	 * Sets the text of the view, but ignore it for dropdown
	 * 
	 * @param text
	 *            - a text to show
	 */
	public void setText(String text) {
		progSet = true;
		editText.setText(text);
		Selection.setSelection(editText.getText(), 0, editText.length());
		progSet = false;
	}

	/**
	 * Calculates the top position of the view
	 * 
	 * @param v
	 *            - the view
	 * @param root
	 *            - the root view
	 * @return - top position
	 */
	private int getTop(View v, View root) {
		// Sums each view's top up the parent chain until root is reached, subtracting a
		// ScrollView's scroll offset. If root is not an ancestor, the sum runs to the top of the
		// hierarchy.
		int result;
		if (v == root) {
			result = 0;
		} else if (v.getParent() instanceof View && v.getParent() != null) {
			if (v instanceof ScrollView) {
				result = v.getTop() - ((ScrollView) v).getScrollY() + getTop((View) v.getParent(), root);
			} else {
				result = v.getTop() + getTop((View) v.getParent(), root);
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Calculates the left position of the view
	 * 
	 * @param v
	 *            - the view
	 * @param root
	 *            - the root view
	 * @return - left position
	 */
	private int getLeft(View v, View root) {
		int result;
		if (v == root) {
			result = 0;
		} else if (v.getParent() instanceof View && v.getParent() != null) {
			if (v instanceof ScrollView) {
				result = v.getLeft() - ((ScrollView) v).getScrollX() + getLeft((View) v.getParent(), root);
			} else {
				result = v.getLeft() + getLeft((View) v.getParent(), root);
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Switches the keyboard on or off
	 * 
	 * @param v
	 *            - the view
	 * @param on
	 *            - on or off
	 */
	private void showKeyboard(View v, boolean on) {
		InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (on) {
			inputMgr.showSoftInput(v, 0);
		} else {
			inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Common implementer of adapters and listeners
	 * 
	 */
	private class InterfaceImplementer extends BaseAdapter implements TextWatcher, OnItemClickListener, OnTouchListener, Runnable {

		public DropdownParent			ddp;
		private String[]				elements	= new String[0];
		private final DropdownHandler	ddh;

		/**
		 * Constructor
		 * 
		 * @param ddh
		 *            - the handler
		 */
		public InterfaceImplementer(DropdownHandler ddh) {
			this.ddh = ddh;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			showDropdown();
		}

		@Override
		public void run() {
			String text = editText.getText().toString();
			// Texts of zero or one character hide the list. With a DropdownParent, the list
			// changes only if something calls setElements; without one, the current elements are
			// shown again.
			if (text.length() > 1) {
				if (ddp != null) {
					ddp.updateElements(ddh, text);
				} else {
					setElements(elements);
				}
			} else {
				listBlanket.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			listBlanket.setVisibility(View.GONE);
			// Any touch outside the list hides it. Returning false leaves the event unconsumed.
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String text = (String) list.getAdapter().getItem(position);
			// Goes through the handler's setText, which sets progSet, so choosing an item does not
			// reopen the dropdown.
			setText(text);
			if (ddp != null) {
				ddp.setText(ddh, text);
			}
			listBlanket.setVisibility(View.GONE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			// Element formatting is applied only to new rows. Recycled rows keep the formatting
			// they were created with.
			if (convertView == null) {
				view = new TextView(context);
				if (ddp != null) {
					ddp.formatElement(ddh, view);
				}
			} else {
				view = (TextView) convertView;
			}
			view.setText(elements[position]);
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return elements[position];
		}

		@Override
		public int getCount() {
			return elements.length;
		}
	}

	/**
	 * Dropdown's inhabitant
	 * 
	 */
	public interface DropdownParent {
		/**
		 * Provides the class-specific formatting for the popup
		 * 
		 * @param ddh
		 *            - the handler
		 * @param list
		 *            - the popup list
		 */
		void formatList(DropdownHandler ddh, ListView list);

		/**
		 * Provides the class-specific formatting for a view of element of the popup
		 * 
		 * @param ddh
		 *            - the handler
		 * @param v
		 *            - the element's view
		 */
		void formatElement(DropdownHandler ddh, TextView v);

		/**
		 * Sets the text, changed by dropdown
		 * 
		 * @param ddh
		 *            - the handler
		 * @param text
		 *            - the new text
		 */
		void setText(DropdownHandler ddh, String text);

		/**
		 * Updates the possible values, according to new situation
		 * 
		 * @param ddh
		 *            - the handler
		 * @param text
		 *            - the new text
		 */
		void updateElements(DropdownHandler ddh, String text);
	}
}
