package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import androidx.viewpager2.widget.ViewPager2;

import javax.net.ssl.SSLSocket;

public abstract class a_2 {
    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static int mapIconPadding(PropertyMapper propertyMapper, int i) {
        // Returns the property id that later writes of the icon padding value must use.
        return propertyMapper.mapInt("iconPadding", i);
    }

    public static void saveStyleableAttributes(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        // The trailing zeros mean no default style attribute and no default style resource.
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, 0, 0);
    }

    public static void enableSessionTickets(SSLSocket sSLSocket) {
        // Turns session tickets on for this one socket only.
        SSLSockets.setUseSessionTickets(sSLSocket, true);
    }
}
