/*
 * Opens a single-file picker dialog confined to external storage and passes the chosen paths to a
 * caller-supplied DialogSelection. The caller gets results only through that interface, because
 * select_file returns before the user picks.
 */
package com.dk.uartnfc.OTA;

import android.content.Context;
import android.os.Environment;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

public class DialogUtils {

    public static void select_file(Context context,final DialogSelection dialogSelection) {
        // Root, error directory and start offset all use this path, so browsing starts there and
        // cannot go above it.
        String current_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File(current_dir);
        properties.error_dir = new File(current_dir);
        properties.offset = new File(current_dir);
        // With no extension filter, files of every type are listed.
        properties.extensions = null;
        FilePickerDialog dialog = new FilePickerDialog(context, properties);
        dialog.setTitle("请选择文件");
        dialog.show();
        // The listener fires when the user confirms a selection, which is after show has returned.
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // The path array is passed on as received; in single mode it holds the one chosen
                // file.
                dialogSelection.onSelectedFilePaths(files);
            }
        });
    }

    public interface DialogSelection{
        void onSelectedFilePaths(String[] files);
    }
}
