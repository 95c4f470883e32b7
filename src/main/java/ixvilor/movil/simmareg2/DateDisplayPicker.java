/*
 * A TextView that works as a date field: tapping it opens a DatePickerDialog seeded from its
 * current text, and the picked date is written back as year-month-day text. Each constructor
 * stores the Context and installs the click listener. onDateSet is the dialog's callback because
 * the view passes itself as the listener.
 */
package ixvilor.movil.simmareg2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener {
	private Context _context;

	public DateDisplayPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		setAttributes();
	}
	
	public DateDisplayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;		
		setAttributes();
	}
	
	public DateDisplayPicker(Context context) {
		super(context);
		_context = context;
		setAttributes();
	}

	private void setAttributes() {	
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}			
		};
		this.setOnClickListener(ocl);
	}

	/**
	 * Empty text opens the dialog at today's date. Otherwise the text is split on "-" into year,
	 * month and day, the same layout onDateSet writes; text in another layout also opens it at
	 * today's date.
	 */
	private void showDateDialog() {
		DatePickerDialog dialog = null;
		Calendar c = Calendar.getInstance();		
		String dateValue = this.getText().toString();
		if (dateValue.compareTo("") == 0){
			dialog = new DatePickerDialog(_context, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else {
			try{
				// Only the first three parts are read, and any extra parts are ignored.
				String[] dateComponentsArr = dateValue.split("-");
				String year = dateComponentsArr[0];
				String month = dateComponentsArr[1];
				String day = dateComponentsArr[2];
				// For text whose month part is 03, the dialog gets month 2, since its months count
				// from 0.
				dialog = new DatePickerDialog(
						_context, 
						this, 
						Integer.valueOf(year), 
						Integer.valueOf(month) - 1, // Jan is 0 in DatePickerDialog
						Integer.valueOf(day));		
			}catch(Exception ex){
				ex.printStackTrace();	
				dialog = new DatePickerDialog(_context, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}						
		}
		dialog.show();		
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		month++; //Jan is 0 in DatePickerDialog
		// Month and day under 10 get a leading zero, so the text matches the split that
		// showDateDialog does. For example, picker month 2 and day 7 become "-03-07". The year is
		// not padded.
		String message = String.format("%s-%s-%s",
				year,
				month < 10 ? "0" + month : month,
				day < 10 ? "0" + day : day);								
		this.setText(message);		
	}

}
