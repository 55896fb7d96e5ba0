package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import androidx.viewpager2.widget.ViewPager2;

import javax.net.ssl.SSLSocket;

/**
 * Static helpers that call members added in API 29.
 */
public abstract class Api29Impl {
    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static int mapIconPadding(PropertyMapper propertyMapper, int attributeId) {
        // Returns the property id that later writes of the icon padding value must use.
        return propertyMapper.mapInt("iconPadding", attributeId);
    }

    public static void saveStyleableAttributes(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray) {
        // The trailing zeros mean no default style attribute and no default style resource.
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, 0, 0);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // Turns session tickets on for this one socket only.
        SSLSockets.setUseSessionTickets(socket, true);
    }
}
