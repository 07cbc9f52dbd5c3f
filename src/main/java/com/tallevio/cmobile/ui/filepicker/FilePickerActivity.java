/*
 * Browses folders, starting at the external storage root, and returns the path of the picked file
 * to the caller. show refills two structures in step: the File list and the adapter's labels, at
 * the same indices. A clicked position therefore names its File: a folder click calls show again,
 * and a file click sets RESULT_OK and finishes.
 */
package com.tallevio.cmobile.ui.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of a folder, from the external storage; a folder opens, a file is returned by
 * its path in the "selectedFile" extra.
 */
public class FilePickerActivity extends AppCompatActivity {
    /**
     * Kept in step with the adapter: entry i is the File behind label i.
     */
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes files directly, which holds only because show adds to both
                // lists in the same order.
                File file = files.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("selectedFile", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(list);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        setTitle(folder.getAbsolutePath());
        files.clear();
        adapter.clear();
        // The root folder has no parent, so it gets no ".." entry.
        if (folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] content = folder.listFiles();
        // listFiles gives null when the folder cannot be listed, leaving only ".." or an empty
        // list.
        if (content != null) {
            // Arrays.sort uses File's natural order, which compares path names.
            Arrays.sort(content);
            for (File file : content) {
                files.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }
}
