/*
 * Checks that the address picker returns the place reverse-geocoded at the map centre. First, a
 * failed lookup is fed straight to the activity's geocoder listener, read through AppTestBase's
 * field helper. Then gpsFix supplies a position and waits until a real lookup has labelled it.
 * Confirming returns an AddressEntity with the label, full address, city code and coordinates.
 */
package cn.com.belvetor.client.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.ui.user.AddressChoiceActivity;

import com.amap.api.services.geocoder.GeocodeSearch;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressChoiceTest extends AppTestBase {

    @Test
    public void confirmReturnsTheGeocodedMapCentre() throws Exception {
        AddressChoiceActivity activity = Robolectric.buildActivity(AddressChoiceActivity.class,
                new Intent(context, AddressChoiceActivity.class)).setup().get();
        View confirm = activity.findViewById(R.id.ll_choice);
        final TextView location = activity.findViewById(R.id.tv_location);
        // a lookup that fails (no network: an error code and no result) leaves nothing to confirm
        ((GeocodeSearch.OnGeocodeSearchListener) field(activity, "geocodeSearchListener")).onRegeocodeSearched(null, 1804);
        confirm.performClick(); // nothing geocoded yet
        assertFalse(activity.isFinishing());

        // GPS near 春熙路 (WGS-84; on the map, after AMap's shift, it is 春熙路 itself)
        gpsFix(30.657293, 104.075348, () -> location.getText().toString().equals("春熙路"));
        confirm.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AddressEntity address = shadowOf(activity).getResultIntent().getParcelableExtra("address");
        assertEquals("春熙路", address.label);
        assertEquals("四川省成都市锦江区春熙路", address.address);
        assertEquals("028", address.cityCode);
        // The returned point is the shifted map position, not the GPS input: 30.657293 − 30.654893
        // = 0.0024 and 104.077868 − 104.075348 = 0.00252. The 0.0005 tolerance sits well below
        // that shift.
        assertEquals(30.654893, address.lat, 0.0005);
        assertEquals(104.077868, address.lng, 0.0005);
    }
}
