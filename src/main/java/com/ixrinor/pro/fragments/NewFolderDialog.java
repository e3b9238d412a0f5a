/*
 * Asks for a name and creates a subdirectory with that name inside a given directory. The show
 * method builds the dialog with its title and target directory. OK rejects an empty name;
 * otherwise it dismisses, calls createFolder and shows the resulting message. A
 * NewDirectoryCreated event is posted only on success. The target path and the typed name are
 * saved and restored across recreation.
 */
package com.ixrinor.pro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;

import java.io.File;

public class NewFolderDialog extends MyBaseDialog {
	private static final String SAVE_DIR = "save_dir";
	private static final String SAVE_ENTERED_FILE_NAME = "save_entered_name";

	private EditText mDirNameIput;
	private File mSelectedDir;
	

    /**
     * Replaces any fragment already tagged "new_file_dialog". The target directory must be passed
     * here, because the save and create paths dereference it.
     */
    public static void show(FragmentActivity fragmentActivity, File selectedDir)
    {

        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("new_file_dialog");

        if (prev != null) {
            ft.remove(prev);
        }
        
        ft.addToBackStack(null);

        // Create and show the dialog.
        NewFolderDialog newFragment = new NewFolderDialog();
        newFragment.setTitle(fragmentActivity.getString(R.string.enter_file_name));
        newFragment.setSelectedDir(selectedDir);

        newFragment.show(ft, "new_file_dialog");
    }
	
	public void setSelectedDir(File selectedDir) {
		mSelectedDir = selectedDir;
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Both mSelectedDir and the name field are dereferenced here, so both must be set by the
    	// time state is saved.
    	outState.putString(SAVE_DIR, mSelectedDir.getAbsolutePath());
    	
    	String str = mDirNameIput.getText().toString();
    	
    	// An empty name is not saved, so after restore the field starts blank.
    	if(!TextUtils.isEmpty(str)) {
    		outState.putString(SAVE_ENTERED_FILE_NAME, str);
    	}
    	
    	super.onSaveInstanceState(outState);
    }

    @Override
    public View OnCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A saved path takes precedence over the directory given through setSelectedDir.
    	if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_DIR)) {
    		mSelectedDir = new File(savedInstanceState.getString(SAVE_DIR));
    	}
    	
        View v = inflater.inflate(R.layout.new_folder_dialog, container, true);
        final AQuery aq = new AQuery(v);
        
         mDirNameIput = aq.id(R.id.file_name).getEditText();
         
         if(savedInstanceState != null) {
        	 if(savedInstanceState.containsKey(SAVE_ENTERED_FILE_NAME)) {
        		 mDirNameIput.setText(savedInstanceState.getString(SAVE_ENTERED_FILE_NAME));
        	 }
         }
         
        aq.id(R.id.ok_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String text = mDirNameIput.getText().toString();
            	
            	if (TextUtils.isEmpty(text)) {
		        	Toast.makeText(getActivity(), R.string.file_name_not_empty, Toast.LENGTH_SHORT).show();
            	} else {
            		dismiss();
            		// The result is a string resource ID, shown directly as the toast text.
            		int res = createFolder(text);
            		
            		Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();        		
            		
            		// The event is posted only when createFolder succeeded.
            		if (res == R.string.create_folder_success) {
            			MyApplication.postEventBus(new Events.NewDirectoryCreated(text));
            		}
            	}
            }
        });
        
        aq.id(R.id.cancel_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
    
    /**
     * Returns a string resource ID describing the outcome rather than a boolean.
     */
    private int createFolder(String dirName) {
    	if (dirName == null || mSelectedDir == null || !mSelectedDir.canWrite()) {
    		// An unwritable target gives the no-write-access message; a null name in a writable
    		// directory gives the generic error.
    		if (!mSelectedDir.canWrite()) {
    			return R.string.create_folder_error_no_write_access;
    		} else {
        		return R.string.create_folder_error;
    		}
    	}
    	
    	// The name is resolved as a child of the target. mkdir creates a single level, so a name
    	// like "a/b" where "a" is missing fails.
    	File file = new File(mSelectedDir, dirName);
    	
    	// A file or directory already bearing the name gives the already-exists message, and no
    	// creation is attempted.
    	if (file.exists()) {
    		return R.string.create_folder_error_already_exists;
    	}
    	
    	if (file.mkdir()) {
    		return R.string.create_folder_success;
    	}
    	
    	// Reached when mkdir returns false for any other reason.
    	return R.string.create_folder_error;
    }

}
