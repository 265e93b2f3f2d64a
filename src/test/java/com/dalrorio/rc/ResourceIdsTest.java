/*
 * Walks the declared fields of each ResourceIds holder by reflection and checks each pinned
 * literal twice. It is compared with the generated R field of the same name, and with the name the
 * app's resources give back for that id.
 */
package com.dalrorio.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.melnovio.airselfie2.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ids in ResourceIds (drone pictures by model, firmware-update texts) are the ones the
 * resource build gives those names, and the app's resources resolve them to those names.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyPinnedIdIsTheGeneratedIdOfItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertPinned(ResourceIds.DrawableIds.class, R.drawable.class, "drawable", resources);
        assertPinned(ResourceIds.StringIds.class, R.string.class, "string", resources);
    }

    private static void assertPinned(Class<?> pinned, Class<?> generated, String type,
            Resources resources) throws Exception {
        Field[] fields = pinned.getDeclaredFields();
        // An empty holder would pass the loop with nothing checked, so it fails here instead.
        assertTrue(pinned.getSimpleName() + " holds no ids", fields.length > 0);
        for (Field field : fields) {
            String name = field.getName();
            // getInt(null) reads a static field; a field that is not a static int makes this throw
            // and errors the test.
            int literal = field.getInt(null);
            // getField throws if R has no field of that name, so a renamed resource fails here.
            assertEquals(type + "/" + name, generated.getField(name).getInt(null), literal);
            assertEquals("com.melnovio.airselfie2:" + type + "/" + name,
                    resources.getResourceName(literal));
        }
    }
}
