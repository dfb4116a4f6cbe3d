/*
 * Checks that DialogUtils.select_file opens a file dialog titled 请选择文件, and that picking a file
 * and pressing select hands its absolute path to the callback. The test grants storage read
 * permission and creates an empty firmware.bin in external storage. It then clicks the list row
 * with that name, followed by the select button.
 */
package com.dk.uartnfc.OTA;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.filepicker.R;
import com.github.angads25.filepicker.model.FileListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    @Test
    public void theChosenFileReachesTheSelection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "firmware.bin");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A one-element array lets the lambda store the result, since a lambda cannot assign a
        // local.
        String[][] chosen = new String[1][];
        DialogUtils.select_file(app, files -> chosen[0] = files);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请选择文件", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView list = dialog.findViewById(R.id.fileList);
        // Rows are matched by file name, not by position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileListItem) list.getAdapter().getItem(i)).getFilename().equals("firmware.bin")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.findViewById(R.id.select).performClick();
        assertArrayEquals(new String[]{file.getAbsolutePath()}, chosen[0]);
    }
}
