/*
 * Collects a PIN from on-screen digit buttons and checks it against the PIN in the app
 * definition's security settings. Each click edits the entered string and redraws the dot row.
 * Once the entry reaches the stored PIN's length, it either reports success with the page id taken
 * from the arguments, or clears the entry and counts a failure. The host activity receives both
 * outcomes through PinListener, so it must implement that interface, and the fragment must be
 * created through newInstance so its arguments exist.
 */
package app.audiobook.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui.NavIds;
import app.ui.LayoutId;
import app.util.StringUtils;

public class PinFragment extends BottomNavFragment implements View.OnClickListener
{
	public interface PinListener
	{
		/**
		 * Called when the user has entered too many incorrect PINs.
		 */
		public void onPinLockout();

		/**
		 * Called when a valid PIN is entered.
		 * @param nextPage - the page to open next
		 */
		void onPinEntered(int nextPage);
	}
	
	private PinListener listener;
	private String pin;
	private TextView pinDots;
	/**
	 * Counts wrong full-length entries for this fragment instance; it is only ever incremented.
	 */
	private int failCount = 0;
	private int nextPage;

	private String getCorrectPin()
	{
		return this.getAppRoot().getAppDefinition().getSecurity().getPin();
	}
	
	private int getPinLength()
	{
		return this.getCorrectPin().length();
	}
	
	private void bindDigitButton(View parentView, int buttonId)
	{
		Button btn = parentView.findViewById(buttonId);
		btn.setOnClickListener(this);
	}
	
	/**
	 * Keeps the view's own top padding and pads left, right and bottom by the system bar insets;
	 * the insets are returned unconsumed so child views still receive them.
	 */
	private void applyWindowInsets2(View target)
	{
		// Apply insets to target view
		ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			// Pad left and right and bottom
			v.setPadding(bars.left, v.getPaddingTop(), bars.right, bars.bottom);
			// Return the insets for other views
			return insets;
		});
	}
	
	public static PinFragment newInstance(int nextPage)
	{
		PinFragment fragment = new PinFragment();

		// Params
		Bundle arguments = new Bundle();
		arguments.putInt("next-page", nextPage);
		fragment.setArguments(arguments);

		return fragment;
	}
	
	private void updateDots()
	{
		// Builds one symbol per stored PIN digit, separated by three spaces: for a 4-digit PIN
		// with 2 digits entered the text is "*   *   _   _".
		String dots = "";
		for (int i=1; i <= this.getPinLength(); i++)
		{
			if (i > 1)
				dots += "   ";
			if (i <= this.pin.length())
				dots += "*";
			else
				dots += "_";
		}
		this.pinDots.setText(dots);
	}
	
	
	@Override
	public int getPageId()
	{
		// Returns one of two page ids, chosen by whether the next page is 1.
		return (this.getNextPage() == 1? 23 : 21);
	}

	public int getNextPage()
	{
		return this.nextPage;
	}
	
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// This makes sure that the host activity has implemented
	    // the callback interface. If not, it throws an exception
		if (context instanceof Activity)
		{
			Activity activity = (Activity)context;
			try
			{
				// A host that does not implement PinListener fails here with a ClassCastException
				// carrying a readable message; a context that is not an activity leaves the
				// listener null.
				this.listener = (PinListener)activity;
				
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity + " must implement mOnPinEnteredListener");
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == NavIds.pinClearButton)
			this.pin = "";
		else if (v.getId() == NavIds.pinDeleteButton)
		{
			if (StringUtils.isNotEmpty(this.pin))
				this.pin = this.pin.substring(0, this.pin.length() - 1);
		}
		else if (v instanceof Button)
		{
			Button btn = (Button)v;
			// The digit added comes from the button's tag set in the layout, not from its id; a
			// button without a tag adds nothing.
			String buttonTag = (String)btn.getTag();
			if (StringUtils.isNotEmpty(buttonTag))
				this.pin += buttonTag;
		}
		this.updateDots();
		
		// Validation runs only when the entry length equals the stored PIN length exactly.
		if (this.pin.length() == this.getPinLength())
		{
			// Validate that the correct pin was enter
			if (this.pin.equals(this.getCorrectPin()))
			{
				this.listener.onPinEntered(this.nextPage);
			}
			else
			{
				// Incorrect PIN
				this.showMessage(this.localize("Security_Incorrect_PIN"));
				this.pin = "";
				this.updateDots();
				this.failCount++;
				// The fourth wrong entry triggers lockout, and every later wrong entry does too,
				// because the count is never reset here.
				if (this.failCount > 3)
				{
					// Too many failed attempts
					this.listener.onPinLockout();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.pin = "";

		Bundle arguments = this.getArguments();
		// Requires arguments; a missing next-page key reads as 0.
		this.nextPage = arguments.getInt("next-page", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View pinView = inflater.inflate(LayoutId.fragmentPin, container, false);
		applyWindowInsets2(pinView);

		// Heading
		TextView headingView = (TextView)pinView.findViewById(NavIds.pinTitle);
		headingView.setText(localize("Security_Enter_PIN"));

		// Buttons
		this.bindDigitButton(pinView, NavIds.pinButton1);
		this.bindDigitButton(pinView, NavIds.pinButton2);
		this.bindDigitButton(pinView, NavIds.pinButton3);
		this.bindDigitButton(pinView, NavIds.pinButton4);
		this.bindDigitButton(pinView, NavIds.pinButton5);
		this.bindDigitButton(pinView, NavIds.pinButton6);
		this.bindDigitButton(pinView, NavIds.pinButton7);
		this.bindDigitButton(pinView, NavIds.pinButton8);
		this.bindDigitButton(pinView, NavIds.pinButton9);
		this.bindDigitButton(pinView, NavIds.pinButton0);
		
		// Action Buttons
		ImageButton clearPin = (ImageButton)pinView.findViewById(NavIds.pinClearButton);
		ImageButton deletePin = (ImageButton)pinView.findViewById(NavIds.pinDeleteButton);
		clearPin.setOnClickListener(this);
		deletePin.setOnClickListener(this);
		
		this.pinDots = (TextView)pinView.findViewById(NavIds.pinDots);
		this.updateDots();
		
		return pinView;
	}
}
