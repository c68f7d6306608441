// Stand-in for androidx.appcompat.widget.AppCompatImageView (obfuscated as o): a plain ImageView.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class o extends ImageView {
    public o(Context context) {
        super(context);
    }

    public o(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public o(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
