/*
 * Shows one labelled value row in the entry details, with an optional info icon and a caption that
 * switches between a large and a small form depending on whether a value is present. The icon
 * starts hidden and appears only after setTooltipVisible. Tapping it posts a TooltipEvent carrying
 * the priority stored by the last setValue call. After the first layout pass, the icon's touch
 * area is widened so taps just outside it still reach it.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.TooltipEvent;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.view.udf.UserFieldForm;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class EntryDetailsValidationView extends UserFieldForm
{
    private TextView txtCaptionSmall;
    private TextView txtCaption;
    private TextView txtValue;
    private ImageView imgTooltipIcon;
    /**
     * Set by every setValue(CharSequence, ...) call, and to null through setValue(String); read
     * when the icon is tapped.
     */
    private Validation.ValidationPriority validationPriority;

    public EntryDetailsValidationView(Context context)
    {
        super(context);
        init(context);
    }

    public EntryDetailsValidationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public EntryDetailsValidationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context)
    {
        // Inflating into this view returns this view itself, so the background and padding below
        // apply to the whole row.
        View mainView = LayoutInflater.from(context).inflate(R.layout.list_item_entry_details, this);
        mainView.setBackgroundResource(R.drawable.entry_details_item_click);

        txtCaptionSmall = (TextView) mainView.findViewById(R.id.user_field_caption_small);
        txtCaption = (TextView) mainView.findViewById(R.id.user_field_caption);
        txtValue = (TextView) mainView.findViewById(R.id.user_field_tv);
        imgTooltipIcon = (ImageView) mainView.findViewById(R.id.tooltipIcon);

        IconicFontDrawable tooltipIconFontDrawable = new IconicFontDrawable(context);
        tooltipIconFontDrawable.setIcon(Icons.INFO);
        tooltipIconFontDrawable.setIconColor(context.getResources().getColor(R.color.action_bar_main_blue_color));
        imgTooltipIcon.setBackground(tooltipIconFontDrawable);
        // The priority is read at tap time, so the event reflects the latest setValue call.
        imgTooltipIcon.setOnClickListener((View v) -> {
            EventBus.getDefault().post(new TooltipEvent(validationPriority));
        });

        imgTooltipIcon.setVisibility(GONE);

        int paddingBetweenView = (int)context.getResources().getDimension(R.dimen.entry_details_list_item_padding);
        int paddingLeft = (int)context.getResources().getDimension(R.dimen.entry_details_list_item_padding_doubled);
        // Left and right use the doubled padding and top and bottom the single one. The single
        // padding also sets how far the icon's touch area grows.
        int paddingRight = (int)context.getResources().getDimension(R.dimen.entry_details_list_item_padding_doubled);
        mainView.setPadding(paddingLeft, paddingBetweenView, paddingRight, paddingBetweenView);
        //-------- extend img's view touchable area
        mainView.post(() -> {
            // Runs later via post, because the hit rect only holds the icon's real bounds once
            // layout has placed it.
            Rect imgViewHitRect = new Rect();
            imgTooltipIcon.getHitRect(imgViewHitRect);
            // extend vertical touch area
            imgViewHitRect.top -= paddingBetweenView;
            // Each side grows by the single padding, so a 24 by 24 hit rect with padding 8 becomes
            // 40 by 40.
            imgViewHitRect.bottom += paddingBetweenView;
            // extend horizontal touch area
            imgViewHitRect.left -= paddingBetweenView;
            imgViewHitRect.right += paddingBetweenView;
            TouchDelegate extendTouchDelegate = new TouchDelegate(imgViewHitRect, imgTooltipIcon);
            // The delegate goes on the parent, which passes touches inside the widened rect on to
            // the icon. It replaces any delegate the parent already had.
            if (imgTooltipIcon.getParent() instanceof View)
            {
                ((View)imgTooltipIcon.getParent()).setTouchDelegate(extendTouchDelegate);
            }
        });
    }

    /**
     * Empty override: super.setEnabled is not called, so this method never changes the enabled
     * state.
     */
    @Override
    public void setEnabled(boolean enabled)
    {

    }

    @Override
    public void setCaption(String caption)
    {
        txtCaption.setText(caption);
        // Both caption views get the same text; updateCaption decides which one is visible.
        txtCaptionSmall.setText(caption);
    }
    @Override
    public void setValue(String value)
    {
        // Passes a null priority, so a later icon tap posts a TooltipEvent carrying null.
        setValue(value, null);
    }

    @Override
    public String getValue()
    {
        return txtValue.getText().toString();
    }

    public void setValue(CharSequence value, Validation.ValidationPriority validationPriority)
    {
        // A null or empty value clears the text, hides the icon and shows the large caption. A
        // non-empty value does not show the icon; that needs setTooltipVisible.
        if(TextUtils.isEmpty(value))
        {
            txtValue.setText("");
            imgTooltipIcon.setVisibility(GONE);
            updateCaption(false);
        }
        else
        {
            txtValue.setText(value);
            updateCaption(true);
        }
        // Stored in both branches, whether or not a value is present.
        this.validationPriority = validationPriority;
    }
    public void setTooltipVisible()
    {
        imgTooltipIcon.setVisibility(VISIBLE);
    }

    public void setValue(LocalDate originDate)
    {
        // A null date only switches to the large caption; any earlier text stays in txtValue.
        if(originDate != null){
            String result = DateUtils.getDateCaption(originDate, DateUtils.getDateInLocalFormat(originDate));
            txtValue.setText(result);
            updateCaption(true);
        }
        else
        {
            updateCaption(false);
        }

    }

    public TextView getValueTextView(){
        return txtValue;
    }

    private void updateCaption(boolean isNotEmptyValue)
    {
        if(isNotEmptyValue){
            txtCaption.setVisibility(GONE);
            txtCaptionSmall.setVisibility(VISIBLE);
        }
        else
        {
            txtCaption.setVisibility(VISIBLE);
            txtCaptionSmall.setVisibility(GONE);
        }
    }
}
