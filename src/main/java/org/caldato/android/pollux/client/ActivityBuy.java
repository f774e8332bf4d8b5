/*
 * Lets the user pick and buy an offer. On start it queues an offers job, and processResult turns
 * the JSON array it gets back into either a single-offer text or a radio list. Prices are given in
 * hundredths and shown with two decimals. Pressing continue reads the chosen offer from a view tag
 * and splits its account field on semicolons: several accounts replace the list with an account
 * choice for a second press, while one account opens a sell URL in the browser and closes this
 * screen.
 */
package org.caldato.android.pollux.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.ui.ExtendedLinkMovementMethod;
import org.caldato.android.pollux.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBuy extends ActivityRoot implements View.OnClickListener
{
  private RadioGroup buyOptions;
  private TextView buyText;
  /**
   * Device identifier from the offers result, appended to the sell URL as the i parameter; it is
   * null until the offers arrive.
   */
  private String device;
  private Button positiveButton;
  private View waitPanel;
  private View buyPanel;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_buy);
    positiveButton = (Button) findViewById(R.id.commandContinue);
    positiveButton.setOnClickListener(this);
    findViewById(R.id.commandCancel).setOnClickListener(this);
    buyText = (TextView) findViewById(R.id.buyText);
    buyOptions = (RadioGroup) findViewById(R.id.buyOptions);
    waitPanel = findViewById(R.id.detailWait);
    buyPanel = findViewById(R.id.buyPanel);
    View content = findViewById(android.R.id.content);
    // Sets the content width to the UI factory's adjusted screen size and centres the content,
    // whichever of the two layout parameter types the parent uses.
    content.getLayoutParams().width = getUiFactory().getAdjustedScreenSize();
    if (content.getLayoutParams() instanceof LinearLayout.LayoutParams)
    {
      ((LinearLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
    }
    else if (content.getLayoutParams() instanceof FrameLayout.LayoutParams)
    {
      ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Offers are requested again at each start; processResult handles the reply.
    addJob("offers", null);
  }

  @Override
  public void onClick(View v)
  {
    // Cancel only finishes the screen; positiveButton is a different view, so the second branch is
    // skipped for it.
    v.setPressed(false);
    if (v.getId() == R.id.commandCancel)
    {
      finish();
    }
    if (v == positiveButton)
    {
      try
      {
        JSONObject offer = null;
        // No checked radio means the single-offer case, where processResult stored the offer on
        // buyText; otherwise the checked radio's tag holds it.
        if (buyOptions.getCheckedRadioButtonId() == -1)
        {
          offer = (JSONObject) buyText.getTag();
        }
        else
        {
          offer = (JSONObject) findViewById(((RadioGroup) findViewById(R.id.buyOptions)).getCheckedRadioButtonId()).getTag();
        }
        // On a second press the tag is one of the account objects built below, whose account holds
        // a single entry, so that press leads to the browser redirect.
        String[] accounts = offer.getString("account").split(";");
        String id = offer.getString("id");
        String baseUrl = offer.getString("baseUrl");
        int index = 0;
        // The offer list is replaced by one radio per non-empty account, each tagged with the
        // offer id, account and base URL, with the first one checked.
        buyOptions.removeAllViews();
        for (String s : accounts)
        {
          if (!Common.isEmptyNull(s))
          {
            RadioButton rb = new RadioButton(getApplicationContext());
            rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            rb.setText(s);
            rb.setTextAppearance(getApplicationContext(), R.style.textDetail);
            rb.setButtonDrawable(R.drawable.widget_radiobutton);
            rb.setMovementMethod(new ExtendedLinkMovementMethod(this, null));
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("account", s);
            jo.put("baseUrl", baseUrl);
            rb.setTag(jo);
            buyOptions.addView(getUiFactory().scaleElement(rb));
            if (index == 0)
            {
              rb.setChecked(true);
            }
            index++;
          }
        }
        // Several accounts are shown so the user can press again; one account redirects at once.
        // An account field "a;;b" gives two radios, and "a;" gives one.
        if (index > 1)
        {
          buyText.setText(R.string.buyMoreAccounts);
          buyOptions.setVisibility(View.VISIBLE);
        }
        else
        {
          positiveButton.setEnabled(false);
          waitPanel.setVisibility(View.VISIBLE);
          buyPanel.setVisibility(View.GONE);
          StringBuilder sb = new StringBuilder();
          // Builds baseUrl + "sell?o=android&i=<device>&e=<account>&j=<offer id>".
          sb.append(baseUrl).append("sell").append("?o=android");
          sb.append("&i=").append(device);
          sb.append("&e=").append(accounts[0]);
          sb.append("&j=").append(id);
          getPrefsHolder().put("lastDownloadcheck", 0L);
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
          startActivity(browserIntent);
          finish();
        }
      }
      catch (Exception e)
      {
        m.loge("ActivityBuy.onClick", e);
        buyOptions.setVisibility(View.GONE);
        buyText.setText(R.string.buyRedirectError);
        buyText.setVisibility(View.VISIBLE);
        positiveButton.setEnabled(false);
      }
    }

  }

  @Override
  protected synchronized void processResult(String action, Bundle data)
  {
    if ("offers".equals(action))
    {
      String json;
      buyOptions.setVisibility(View.GONE);
      json = data.getString("offers");
      m.logd("ActivityBuy.processResult", json);
      // A null offers string shows the no-network message instead of parsing.
      if (json == null)
      {
        buyText.setText(R.string.buyNoOfferNet);
      }
      else
      {
        device = data.getString("device");
        try
        {
          JSONArray offers = new JSONArray(json);
          StringBuilder sb = new StringBuilder();
          JSONObject offer;
          DecimalFormat df = new DecimalFormat("#0.00");
          int index = 0;
          // The number of offers decides the layout: none shows a message, one is shown as text
          // with the offer tagged on buyText, and more become radios with the first checked. A
          // price of 1999 shows as 19.99.
          switch (offers.length())
          {
            case 0:
              buyText.setText(R.string.buyNoOffer);
              break;
            case 1:
              offer = (JSONObject) offers.get(0);
              sb.append(getText(R.string.buyOneOffer)).append(' ');
              sb.append(offer.getString("name")).append(": ");
              sb.append("<small>").append(offer.getString("currency")).append("</small> ");
              sb.append((df.format(offer.getInt("price") / 100.0)));
              buyText.setText(Html.fromHtml(sb.toString()));
              buyText.setTextAppearance(getApplicationContext(), R.style.textDetail);
              buyText.setMovementMethod(new ExtendedLinkMovementMethod(this, null));
              buyText.setTag(offer);
              getUiFactory().scaleElement(buyText);
              positiveButton.setEnabled(true);
              break;
            default:
              buyText.setText(R.string.buyMoreOffer);
              buyOptions.removeAllViews();
              RadioButton rb;
              for (int i = 0; i < offers.length(); i++)
              {
                offer = (JSONObject) offers.get(i);
                rb = new RadioButton(getApplicationContext());
                rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                sb.setLength(0);
                sb.append(offer.getString("name")).append(": ");
                sb.append("<small>").append(offer.getString("currency")).append("</small> ");
                sb.append((df.format(offer.getInt("price") / 100.0)));
                rb.setText(Html.fromHtml(sb.toString()));
                rb.setTextAppearance(getApplicationContext(), R.style.textDetail);
                rb.setButtonDrawable(R.drawable.widget_radiobutton);
                rb.setMovementMethod(new ExtendedLinkMovementMethod(this, null));
                rb.setTag(offer);
                buyOptions.addView(getUiFactory().scaleElement(rb));
                if (index == 0)
                {
                  rb.setChecked(true);
                }
                index++;
              }
              buyOptions.setVisibility(View.VISIBLE);
              positiveButton.setEnabled(true);
              break;
          }
        }
        catch (JSONException e)
        {
          // Malformed JSON or a missing field shows an error text.
          buyText.setText(R.string.buyNoOfferError);
        }
      }
      // The wait panel gives way to the buy panel after every offers result.
      waitPanel.setVisibility(View.GONE);
      buyPanel.setVisibility(View.VISIBLE);
    }
  }

}
