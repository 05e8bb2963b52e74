/*
 * Shows the About screen: three collapsible sections (company, sales channels, contact), and
 * tappable text that opens either an in-app web page or the phone dialer. initView binds the views
 * and the back button. initData then picks channel icons and labels by whether the UI language is
 * Chinese, collapses all three sections, hooks each header to its toggle, and shows the app
 * version. Each toggle applies its current flag and then flips it, so a flag always holds the
 * state the next tap will apply. onClickAbout maps a tapped row or label to its text view and
 * hands it to viewClickDealWith.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.AppUtils;
import com.teldavo.ble.util.BluetoothUtil;

public class AboutActivity extends BaseActivity {

    /**
     * The full class name; initData also writes it into the shared BluetoothUtil.QueueTag.
     */
    private static final String TAG = AboutActivity.class.getName();
    private TextView tvTopTitle, tvTopTitleR, tvAboutCompanyContent, tvMyVersion, tvAboutChannelAl, tvAboutChannelTb, tvAboutChannelPhone;
    private ImageView ivTopBack, ivAboutCompanyTag, ivAboutChannelTag, ivAboutContactTag;
    private LinearLayout  llyAboutCompanyTitle,
            llyAboutChannelTitle, llyAboutChannelContent,
            llyAboutContactTitle, llyAboutContactContent;
    private FrameLayout flTopBack;
    private RelativeLayout llyTopTitleBg;

    /**
     * All start false. The first toggle in initData applies false (content hidden, arrow down) and
     * sets each flag to true, so the user's first tap expands a section.
     */
    private boolean companyClick = false, channelClick = false, contactClick = false;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_about;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_title_about), "", flTopBack, tvTopTitle, tvTopTitleR);
        // The back area closes the screen through the base class's finishActivity.
        flTopBack.setOnClickListener(v -> {
            finishActivity();
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        llyAboutCompanyTitle = findViewById(R.id.lly_about_company_title);
        ivAboutCompanyTag = findViewById(R.id.iv_about_company_tag);
        tvAboutCompanyContent = findViewById(R.id.tv_about_company_content);
        llyAboutChannelTitle = findViewById(R.id.lly_about_channel_title);
        ivAboutChannelTag = findViewById(R.id.iv_about_channel_tag);
        llyAboutChannelContent = findViewById(R.id.lly_about_channel_content);
        llyAboutContactTitle = findViewById(R.id.lly_about_contact_title);
        ivAboutContactTag = findViewById(R.id.iv_about_contact_tag);
        llyAboutContactContent = findViewById(R.id.lly_about_contact_content);
        tvMyVersion = findViewById(R.id.tv_my_version);
        tvAboutChannelAl = findViewById(R.id.tv_about_channel_al);
        tvAboutChannelTb = findViewById(R.id.tv_about_channel_tb);
        tvAboutChannelPhone = findViewById(R.id.tv_about_channel_phone);

    }

    @Override
    protected void initData() {
        // Records this screen's tag in the static BluetoothUtil.QueueTag each time data is
        // initialised.
        BluetoothUtil.QueueTag = TAG;
        Drawable drawChannelAl, drawChannelTb;
        // Chinese-language devices get the domestic channel icons and the first channel label; all
        // others get the alternative icons and label.
        if (AppUtils.isChineseLanguage(getActivity())) {
            drawChannelAl = mContext.getResources().getDrawable(R.drawable.ic_channel_alibaba);
            // setCompoundDrawables draws nothing without bounds, so each icon is sized to its
            // minimum width and height first.
            drawChannelAl.setBounds(0,0,drawChannelAl.getMinimumWidth(),drawChannelAl.getMinimumHeight());
            drawChannelTb = mContext.getResources().getDrawable(R.drawable.ic_channel_taobao);
            drawChannelTb.setBounds(0,0,drawChannelTb.getMinimumWidth(),drawChannelTb.getMinimumHeight());
            tvAboutChannelAl.setCompoundDrawables(drawChannelAl,null,null,null);
            tvAboutChannelTb.setCompoundDrawables(drawChannelTb,null,null,null);
            tvAboutChannelAl.setText(getResources().getString(R.string.txt_about_channel_al));
            tvAboutChannelTb.setText(getResources().getString(R.string.txt_about_channel_tb));
        } else {
            drawChannelAl = mContext.getResources().getDrawable(R.drawable.ic_channel_al);
            drawChannelAl.setBounds(0,0,drawChannelAl.getMinimumWidth(),drawChannelAl.getMinimumHeight());
            drawChannelTb = mContext.getResources().getDrawable(R.drawable.ic_channel_al_gj);
            drawChannelTb.setBounds(0,0,drawChannelTb.getMinimumWidth(),drawChannelTb.getMinimumHeight());
            tvAboutChannelAl.setCompoundDrawables(drawChannelAl,null,null,null);
            tvAboutChannelTb.setCompoundDrawables(drawChannelTb,null,null,null);
            tvAboutChannelAl.setText(getResources().getString(R.string.txt_about_channel_al2));
            // The second channel's label is the same string in both branches; only its icon
            // differs.
            tvAboutChannelTb.setText(getResources().getString(R.string.txt_about_channel_tb));
        }

        // These calls run once before the listeners exist, so every section opens collapsed.
        setCompanyClickState();
        setChannelClickState();
        setContactClickState();

        llyAboutCompanyTitle.setOnClickListener(v -> {
            setCompanyClickState();
        });
        llyAboutChannelTitle.setOnClickListener(v -> {
            setChannelClickState();
        });
        llyAboutContactTitle.setOnClickListener(v -> {
            setContactClickState();
        });
        // String concatenation turns the version name into text, and a null value would show as
        // "null".
        tvMyVersion.setText("" + AppUtils.getVersionName(getApplicationContext()));
    }

    private void setCompanyClickState() {
        // Trace: companyClick false gives hidden content and a down arrow, then the flag becomes
        // true; the next tap shows the content with an up arrow and sets it back to false.
        tvAboutCompanyContent.setVisibility(companyClick ? View.VISIBLE : View.GONE);
        ivAboutCompanyTag.setBackground(companyClick ? getResources().getDrawable(R.drawable.ic_arrow_up) : getResources().getDrawable(R.drawable.ic_arrow_down));
        companyClick = !companyClick;
    }


    /**
     * Same apply-then-flip pattern as the company section, for the channel list.
     */
    private void setChannelClickState() {
        llyAboutChannelContent.setVisibility(channelClick ? View.VISIBLE : View.GONE);
        ivAboutChannelTag.setBackground(channelClick ? getResources().getDrawable(R.drawable.ic_arrow_up) :
                getResources().getDrawable(R.drawable.ic_arrow_down));
        channelClick = !channelClick;

    }

    /**
     * Same apply-then-flip pattern, for the contact list.
     */
    private void setContactClickState() {
        llyAboutContactContent.setVisibility(contactClick ? View.VISIBLE : View.GONE);
        ivAboutContactTag.setBackground(contactClick ? getResources().getDrawable(R.drawable.ic_arrow_up) :
                getResources().getDrawable(R.drawable.ic_arrow_down));
        contactClick = !contactClick;

    }

    /**
     * Each contact row passes its matching text view and a page title. The three channel labels
     * pass an empty title, so no title extra is added for them.
     */
    public void onClickAbout(View view) {
        TextView textView;
        switch (view.getId()) {
            case R.id.lly_contact_content_1:
                textView = findViewById(R.id.tv_contact_content_1);
                viewClickDealWith(textView,getActivity().getResources().getString(R.string.txt_about_contact_1t));
                break;
            case R.id.lly_contact_content_2:
                textView = findViewById(R.id.tv_contact_content_2);
                viewClickDealWith(textView,getActivity().getResources().getString(R.string.txt_about_contact_2t));
                break;
            case R.id.lly_contact_content_3:
                textView = findViewById(R.id.tv_contact_content_3);
                viewClickDealWith(textView,getActivity().getResources().getString(R.string.txt_about_contact_3t));
                break;
            case R.id.lly_contact_content_4:
                textView = findViewById(R.id.tv_contact_content_4);
                viewClickDealWith(textView,getActivity().getResources().getString(R.string.txt_about_contact_4t));
                break;
            // The tapped label is itself the text view, but it is looked up again by id so every
            // case follows the same shape.
            case R.id.tv_about_channel_al:
                textView = findViewById(R.id.tv_about_channel_al);
                viewClickDealWith(textView, "");
                break;
            case R.id.tv_about_channel_tb:
                textView = findViewById(R.id.tv_about_channel_tb);
                viewClickDealWith(textView, "");
                break;
            case R.id.tv_about_channel_phone:
                textView = findViewById(R.id.tv_about_channel_phone);
                viewClickDealWith(textView, "");
                break;
        }
    }

    // Opens web links in the in-app browser, otherwise dials the text as a phone number
    private void viewClickDealWith(TextView textView, String title) {
        // The trimmed text is used both for the URL test and as the URL or phone number.
        String viewContentTxt = textView.getText().toString().trim();
        if (AppUtils.webUrlStringFilter(viewContentTxt)) {
            Intent intent = new Intent(getActivity(), CommonWebActivity.class);
            // The title extra is only added when non-empty, so the channel links open the web
            // screen without one.
            if (!TextUtils.isEmpty(title)){
                intent.putExtra(CommonWebActivity.WEB_TITLE, title);
            }
            intent.putExtra(CommonWebActivity.WEB_URL, viewContentTxt);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does not
            // place the call.
            intent.setData(Uri.parse("tel:" + viewContentTxt));
            startActivity(intent);
        }

    }
}
