/*
 * Inflates the statement layout and wires its three text links. Two of them open fixed web
 * addresses through an ACTION_VIEW intent, and the third starts AboutActivity. Each click starts
 * the activity from the view's own context; the view keeps no state.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.activity.AboutActivity;

public class StatementView extends LinearLayout{
	
	
	public StatementView(Context context) {
		super(context);
		createViews();
	}

	public StatementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViews();
	}
	
	private void createViews() {
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.statementview, this);
		
		// Looked up on this view after inflation, so the layout must define privacy_btn, legal_btn
		// and about_btn. The privacy and legal links pass their address to whichever activity
		// handles viewing it.
		TextView privacyBtn = (TextView) findViewById(R.id.privacy_btn);
		privacyBtn.setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v) { 
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://info.yahoo.com/privacy/us/yahoo/mobile/details.html"));
			getContext().startActivity(browserIntent);
			} 
			}); 
		
		TextView legalBtn = (TextView) findViewById(R.id.legal_btn);
		legalBtn.setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v) { 
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.yahoo.com/w/web/legal/LegalLinks.bp%3B_ylt=A2KIP6c.BqZNAxIA8Acp89w4?wid=ygo-frontpage&.intl=us&.lang=en"));
			getContext().startActivity(browserIntent);
			} 
			}); 
		
		TextView aboutBtn = (TextView) findViewById(R.id.about_btn);
		aboutBtn.setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v) { 
				// An explicit intent for AboutActivity in this app, unlike the two web links.
				Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
			getContext().startActivity(aboutIntent);
			} 
			}); 
		
		
	}

}
