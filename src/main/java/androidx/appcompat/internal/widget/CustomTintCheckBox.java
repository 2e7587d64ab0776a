/*
 * Provides a CheckBox whose button drawable is tinted when it is constructed, using a color from
 * its styled attributes or, if none is set, the primaryIndigo color resource. The tint is applied
 * to the drawable returned by the reflective getButtonDrawable override, which is then set back as
 * the button. Any failure is logged and leaves the default button untinted.
 */
package androidx.appcompat.internal.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.telvofen.time.R;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.ReflectionUtils;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

public class CustomTintCheckBox extends CheckBox {
	private static final Logger LOG = Logger.getLogger(CustomTintCheckBox.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	public CustomTintCheckBox(Context context) {
		this(context, null);
	}

	public CustomTintCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public CustomTintCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Only the first attribute of the CustomTintCheckBox styleable is read, at index 0, and
		// the finally block recycles the array whether tinting succeeds or fails.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomTintCheckBox);
		try {
			int color = array.getColor(0, getResources().getColor(R.color.primaryIndigo));

			// Tint the check box's current button drawable
			Drawable wrappedDrawable = getButtonDrawable();
			wrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

			setButtonDrawable(wrappedDrawable);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			array.recycle();
		}
	}

	/* Reads the button drawable through reflection from the "mButtonDrawable" field. */
	@Override
	public Drawable getButtonDrawable() {
		Field field = ReflectionUtils.getFieldFromObject(CustomTintCheckBox.class, "mButtonDrawable");
		field.setAccessible(true);
		Drawable drawable = null;
		try {
			// The result stays null if access is refused; the constructor's catch then logs the
			// failure instead of tinting.
			drawable = (Drawable) field.get(this);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return drawable;
	}
}
