/*
 * Lists the folders and WordPerfect documents of one directory and lets the user open, move,
 * rename, delete and create entries. onCreate picks the directory from the intent's file URI, or
 * falls back to the cache's document directory and plays the splash fade. onResume fills
 * mDirectoryEntries and binds it to the list, and each tap starts either another instance of this
 * activity for a folder or WPVDocumentActivity for a document. Every entry is a two-string array
 * of name and type marker (FOLDER, CONVERTED or UNCONVERTED). Each edit acts on the document, its
 * ".html" companion and its "asset_dirs" preference key, then reloads the list in place and
 * notifies the adapter.
 */
package com.cyrerix.wordperfectviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class WPVIndexActivity extends Activity 
{
	protected static final String TAG="WPVIndexActivity";
	/**
	 * Supplies the document root and the folder, document and conversion listings for a directory;
	 * obtained once in onCreate.
	 */
	protected WPVDocumentCache mCache;
	/**
	 * Directory whose contents are shown; a null value after intent parsing means the document
	 * root is used.
	 */
	protected File mCurrentDirectory;
	protected ListView mListView;
	protected TextView mTitleBar; // Title bar for API levels below 11
	private DirEntryComparator mComparator = new DirEntryComparator();
	/**
	 * Each element is {name, type}. loadDirectoryEntries clears and refills this same list object,
	 * and the adapter built in onResume holds it, so a refill plus notifyDataSetChanged updates
	 * the rows.
	 */
	private List<String[]> mDirectoryEntries = new ArrayList<String[]>();
	private WPVDirectoryListAdapter<String[]> mDirectoryAdapter;
	/**
	 * Sorted ahead of every other document by DirEntryComparator.
	 */
	public static final String MANUAL_FILENAME = "User Manual.wpd";
	public static final String LICENSE_FILENAME = "License Terms.wpd";
	/**
	 * Name the help menu uses to open the manual; it differs from MANUAL_FILENAME, which only
	 * affects sorting.
	 */
	public static final String MANUAL_CACHE_FILENAME = "User Manual - WordPerfect Viewer.wpd";
	public static final String LGPL_FILENAME = "LGPL.wpd";
	
	/**
	 * The action bar calls below run only behind SDK version checks.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Initialize WPViewer cache of converted WPD files		
		mCache = WPVDocumentCache.getCache(getBaseContext());

		// Find out if we came here through an Intent specifying a certain directory
		Intent intent;
		// A missing URI, a null scheme or any failure in cachePath lands in the catch, and a
		// scheme other than "file" leaves the field null too; each case ends in the root
		// directory.
		try
		{
			intent = this.getIntent();
			Uri uri = intent.getData();
			// Determine directory to list contents of: 
			// if path is specified use that, otherwise use root directory
			if(uri.getScheme().equals("file"))
			{
				mCurrentDirectory = new File(mCache.cachePath(uri.getPath()));
			}
		}
		catch(Exception e)
		{
			mCurrentDirectory = null;
		}

		// Display options for system API version < 11
		int sdk_version = android.os.Build.VERSION.SDK_INT;
		
		// Android requires window features to be requested before setContentView; the title layout
		// is attached only after it.
		if(sdk_version < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // Required to have a custom title bar
		
		setContentView(R.layout.index);

		if(sdk_version < Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title); // Set custom title bar
		else if(sdk_version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getActionBar().setHomeButtonEnabled(true);

		mTitleBar = (TextView)findViewById(R.id.title_bar);

		// If I don't have the directory, then use root directory
		if(mCurrentDirectory == null)
		{
			mCurrentDirectory = mCache.getDocumentDirectory();

			// If we got a null directory, then we are displaying the root directory, so
			// show the fade out splash screen
			View splashView = findViewById(R.id.splash_layout);

			// The splash plays only on a fresh start; after a recreation such as a rotation the
			// saved state is non-null and the splash is hidden at once. The view is set invisible
			// right after the animation starts, so it stays hidden once the fade ends.
			if(savedInstanceState == null)
			{
		        splashView.setVisibility(View.VISIBLE);
		        splashView.startAnimation(AnimationUtils.loadAnimation(this,
		                R.anim.fadeout));
		        splashView.setVisibility(View.INVISIBLE);
			}
			else
				splashView.setVisibility(View.GONE);
		}
		else
		{
			// A subfolder shows its own name as the title, in the custom title bar below API 11
			// and in the action bar otherwise.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				mTitleBar.setText(mCurrentDirectory.getName());
			else 
				getActionBar().setTitle(mCurrentDirectory.getName());				
		}

		// Set the file adapter for the list view
		mListView = (ListView)findViewById(R.id.list);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Entries are loaded before the adapter is made so it starts with current contents;
		// rebuilding on every resume shows changes made elsewhere on return.
		loadDirectoryEntries();

		mDirectoryAdapter = new WPVDirectoryListAdapter<String[]>(this, R.layout.file_row, mDirectoryEntries);
		mListView.setAdapter(mDirectoryAdapter);

		// React to user clicks on item
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) 
			{
				// Get the entry corresponding to the row the user clicked
				String[] file_info = (String[])mListView.getItemAtPosition(pos);


				// Start activity
				// Determine parameter as the selected path
				File file = new File(mCurrentDirectory, file_info[0]);
				Intent myIntent;

				// A folder opens a new instance of this activity with the folder's file URI, which
				// onCreate reads back as its directory. A document passes its type marker as
				// CONVERTED_KEY so the viewer knows whether a converted version exists.
				if(file_info[1].equals(WPVDocumentCache.FOLDER))
				{
					myIntent = new Intent(getApplicationContext(),WPVIndexActivity.class);
					myIntent.setAction(android.content.Intent.ACTION_VIEW);
					myIntent.setData(Uri.fromFile(file));

					startActivity(myIntent);				
				}
				else
				{
					myIntent = new Intent(getApplicationContext(),WPVDocumentActivity.class);
					myIntent.setAction(android.content.Intent.ACTION_VIEW);
					myIntent.setData(Uri.fromFile(file));
					myIntent.putExtra(WPVDocumentActivity.CONVERTED_KEY, file_info[1]);

					startActivity(myIntent);				
				}
			}
		}); 

		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info =
		        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final String[] file_info = (String[])mListView.getItemAtPosition(info.position);

		final File file = new File(mCurrentDirectory, file_info[0]);
		// Converted companion of the entry: the same name with ".html" appended, in the same
		// directory.
		final File cache = new File(mCurrentDirectory, file_info[0] + ".html");
		final String file_name = file_info[0];
		final String file_type = file_info[1];
		// Ids 0, 1 and 2 are the ones assigned in onCreateContextMenu, in the same order.
		final int menu_item_id = item.getItemId();

		if(menu_item_id == 0) // Move item
		{
			// Example: inside "Work" under the home folder, with subfolders "A" and "B", moving
			// "A" offers "Up to home folder" then "B".
			List<CharSequence> folders = new ArrayList<CharSequence>();			
		
			// Offer moving up one level unless we are in the home folder
			if(!mCurrentDirectory.equals(mCache.getDocumentDirectory()))
			{
				File parent = mCurrentDirectory.getParentFile();
				StringBuilder s = new StringBuilder();
				s.append("Up to ");
				if(parent.equals(mCache.getDocumentDirectory()))
					s.append("home folder");
				else
					s.append('"').append(parent.getName()).append('"');
				folders.add(s.toString());
			}
			
			// The entry's own name is skipped so a folder is never offered as a target inside
			// itself.
			File[] folder_list = mCache.listFolders(mCurrentDirectory);
			
			for(File folder : folder_list)
			{
				String fname = folder.getName();
				if(!fname.equals(file_name))
					folders.add(fname);
			}
			
			final CharSequence[] items = folders.toArray(new CharSequence[folders.size()]);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Move \"" + file_name + '"');
			
			final Context activity = this;
			
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int item) 
				{	
					File chosen_file;
					
					// Position 0 is the "Up to" entry only when one was added, which happens
					// outside the home folder; in the home folder it is the first listed folder.
					// The up target is the parent of the current directory.
					if(item == 0 && !mCurrentDirectory.equals(mCache.getDocumentDirectory()))
						chosen_file = new File(file.getParentFile().getParentFile(), file_name);
					else
						chosen_file = new File(new File(file.getParentFile(), items[item].toString()), file_name);
					
					// The companion travels with the document, so both names are checked at the
					// target.
					File chosen_file_cache = new File(chosen_file.getAbsolutePath() + ".html");
					
					boolean success = true;
					
					// Refuse if the target already exists
					if(chosen_file.exists() || chosen_file_cache.exists())
						success = false;

					// The document is renamed first and the companion only if that succeeded. A
					// failure on the second step still shows the error, with the first rename left
					// in place.
					if(file.exists() && success)
					{
						success = file.renameTo(chosen_file);								
					}
					if(cache.exists() && success)
					{
						success = cache.renameTo(chosen_file_cache);				
					}
		
					if(success)
					{
						// Check if there is an asset directory for this file. If so, move.
						SharedPreferences p = getSharedPreferences("asset_dirs", Context.MODE_PRIVATE);
					
						// "asset_dirs" maps a document's absolute path to its asset directory
						// name. Only the key moves to the new path; the value is kept because the
						// delete branch resolves it against the document root, not the document's
						// folder.
						String asset_dir =  p.getString(file.getAbsolutePath(), null);
						if(asset_dir != null)
						{
							SharedPreferences.Editor editor = p.edit();
							editor.remove(file.getAbsolutePath());
							editor.putString(chosen_file.getAbsolutePath(), asset_dir);
							editor.commit();
						}
						// Reload before notifying, since the adapter reads the refilled list.
						loadDirectoryEntries();
						mDirectoryAdapter.notifyDataSetChanged();
					}
					else
					{
						AlertDialog.Builder error_d = new AlertDialog.Builder(activity);
						error_d.setTitle("Error");
						error_d.setMessage("The document could not be moved.");
						error_d.setNeutralButton("Ok",  new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
									
							}
						}).show();
					}
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).show();			
	
			return true;
		}
		else if(menu_item_id == 1) // Rename item
		{
			// Pre-filled with the current name so the user edits it rather than retyping.
			final EditText input = new EditText(this);
			input.setText(file_name);
			// Swallowing Enter key-down keeps the name on one line.
			input.setOnKeyListener(new View.OnKeyListener() 
			{
			    public boolean onKey(View v, int keyCode, KeyEvent event) 
			    {
			        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
			        {
			           return true;
			        }
			        return false;
			    }
			});
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			if(file_type.equals(WPVDocumentCache.FOLDER))
				alert.setTitle("Rename folder");
			else
				alert.setTitle("Rename document");
			
			final Context activity = this;
		  
			  alert.setView(input)
			  .setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton) 
				{				
					// Surrounding spaces are trimmed before any checks.
					String rename_input = input.getText().toString().trim();

					// Rename the document or folder
					boolean success = true;
					
					// Documents keep the ".wpd" suffix: "Notes" becomes "Notes.wpd", while
					// "Notes.wpd" is unchanged. Folder names are used as typed.
					if(!file_type.equals(WPVDocumentCache.FOLDER) && !rename_input.endsWith(".wpd"))
						rename_input = rename_input + ".wpd";

					// Blank input for a document becomes just ".wpd" here and is refused.
					if(rename_input.equals(".wpd"))
						success = false;					
					
					File new_file = new File(mCurrentDirectory, rename_input);
					File new_cache = new File(mCurrentDirectory, rename_input + ".html");

					if(success)
					{
						// An existing target or companion refuses the rename; so does keeping the
						// same name, because the file itself exists.
						if(new_file.exists() || new_cache.exists())
							success = false;
					}
					if(file.exists() && success)
					{
						success = file.renameTo(new_file);								
					}
					if(cache.exists() && success)
					{
						success = cache.renameTo(new_cache);				
					}
		
					if(success)
					{
						// Check if there is an asset directory for this file. If so, rename it.
						SharedPreferences p = getSharedPreferences("asset_dirs", Context.MODE_PRIVATE);
					
						String asset_dir =  p.getString(file.getAbsolutePath(), null);
						if(asset_dir != null)
						{
							SharedPreferences.Editor editor = p.edit();
							editor.remove(file.getAbsolutePath());
							editor.putString(new_file.getAbsolutePath(), asset_dir);
							editor.commit();
						}

						loadDirectoryEntries();
						mDirectoryAdapter.notifyDataSetChanged();
					}
					else
					{
						AlertDialog.Builder error_d = new AlertDialog.Builder(activity);
						error_d.setTitle("Error");
						if(file_type.equals(WPVDocumentCache.FOLDER))
							error_d.setMessage("The folder could not be renamed.");
						else
							error_d.setMessage("The document could not be renamed.");
						error_d.setNeutralButton("Ok",  new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
									
							}
						}).show();
					}
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).show();
		}
		else if(menu_item_id == 2) // Delete item
		{
			// Folder deletions warn that the contents go too, since deleteRecursive removes
			// everything below.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(file_type.equals(WPVDocumentCache.FOLDER))
				builder.setMessage("\"" + file_info[0] + "\" is a folder. Are you sure you want to delete it and all its contents?");
			else
				builder.setMessage("Are you sure you want to delete \"" + file_info[0] + "\"?");
			// Not cancelable, so the user has to answer Yes or No.
			builder.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) 
								{
									// Files and folders both go through deleteRecursive, which
									// handles a plain file as a single delete.
									if(file.exists())
									{
										deleteRecursive(file);
									}
									// Delete cached file if it exists
									if(cache.exists())
									{
										cache.delete();
									}

									// Check if there is an asset directory for this file. If so,
									// delete it.
									SharedPreferences p = getSharedPreferences("asset_dirs", Context.MODE_PRIVATE);
								
									String asset_dir =  p.getString(file.getAbsolutePath(), null);
									if(asset_dir != null)
									{
										// The asset directory is resolved under the document root,
										// then removed along with its preference key.
										File asset_d = new File(mCache.getDocumentDirectory(), asset_dir);
										if(asset_d.exists())
											deleteRecursive(asset_d);
										SharedPreferences.Editor editor = p.edit();
										editor.remove(file.getAbsolutePath());
										editor.commit();
									}

									loadDirectoryEntries();
									mDirectoryAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton("No", new DialogInterface.OnClickListener() 
					{
								public void onClick(DialogInterface dialog,
										int id) 
								{
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();			
		}
	
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Only the directory list gets this menu. The ids 0 to 2 must match the branches in
		// onContextItemSelected.
		if(v.getId()==R.id.list)
		{
			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
			String[] file_info = (String[])mListView.getItemAtPosition(info.position);
			menu.setHeaderTitle(file_info[0]);
			menu.add(Menu.NONE, 0, 0, getString(R.string.menu_move)); 
			menu.add(Menu.NONE, 1, 1, getString(R.string.menu_rename));
			menu.add(Menu.NONE, 2, 2, getString(R.string.menu_delete));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.index_activity_options_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean success = true;
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	        // The action bar home button enabled in onCreate on API 14 and above.
	        case android.R.id.home:
	            goHome();
	            break;
	        case R.id.help:
	            onHelpSelected();
	            break;
	       case R.id.new_folder:
	            onNewFolderRequested();
	            break;
	        default:
	            // Returning false lets the framework handle items not listed here.
	            success = false;
	    }

	    return success;
	}

	// Recursively delete files in a directory
	private void deleteRecursive(File fileOrDirectory) 
	{
	    // Children go first because a directory can only be deleted once it is empty. The result
	    // of each delete is not checked.
	    if (fileOrDirectory.isDirectory())
           for (File child : fileOrDirectory.listFiles())
        	   deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	private void onHelpSelected()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Help");
		// The order of these choices must match the switch cases 0 to 2 below.
		String choices[] = new String[]{"User Manual", "License Terms", "Lesser General Public License"};
		
		builder.setItems(choices, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item) 
			{
		    	switch(item)
		    	{
		    	case 0:
		    		showCachedDocument(MANUAL_CACHE_FILENAME);
		    		break;
		    	case 1:
		    		showCachedDocument(LICENSE_FILENAME);
		    		break;
		    	case 2:
		    		showCachedDocument(LGPL_FILENAME);
		    		break;
		    	}
			}
		}).show();
	}
	
	private void showCachedDocument(String filename)
	{
    	// Availability is judged by the ".html" conversion in the document root, but the viewer
    	// receives the ".wpd" path marked CONVERTED.
    	File cached_file = new File(mCache.getDocumentDirectory(), 
    			filename + ".html");
    	
    	if(cached_file.exists())
    	{
	    	Intent intent = new Intent(getApplicationContext(),WPVDocumentActivity.class);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(new File(mCache.getDocumentDirectory(), filename)));
			intent.putExtra(WPVDocumentActivity.CONVERTED_KEY, WPVDocumentCache.CONVERTED);

			startActivity(intent);		
    	}
		else
		{
			AlertDialog.Builder error_d = new AlertDialog.Builder(this);
			error_d.setTitle("Error");
			error_d.setMessage("There was an error displaying the document.");
			error_d.setNeutralButton("Ok",  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
						
				}
			}).show();
		}		
	}
	
	private void goHome()
	{
		// No data is set, so the URI read in onCreate fails and the new instance lists the
		// document root. CLEAR_TOP removes activities stacked above an existing instance in the
		// task.
		Intent intent = new Intent(this, WPVIndexActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		        Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}
	
	private void onNewFolderRequested()
	{
		final EditText folder_name = new EditText(this);
		folder_name.setText("");
		folder_name.setOnKeyListener(new View.OnKeyListener() 
		{
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
		        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
		        {
		           return true;
		        }
		        return false;
		    }
		});
		
		final Context activity = this;
		
		new AlertDialog.Builder(this)
		.setTitle("Create folder with name:")
		.setView(folder_name)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)  
			{
				String folder_input = folder_name.getText().toString().trim();

				// Starts false, so only a successful mkdirs leads to a reload. Refused names and
				// existing folders end in the error dialog.
				boolean success = false;
				// Make sure input is not invalid
				if(!folder_input.endsWith(".wpd") && !folder_input.endsWith(".html")
						&& !folder_input.startsWith("lbxassets-")
						&& !folder_input.equalsIgnoreCase("fonts")
						&& !folder_input.equalsIgnoreCase("js"))
				{
					File folder = new File(mCurrentDirectory, folder_input);
					// Create folder if it doesn't exist
					if(!folder.exists())
						success = folder.mkdirs();
				}	

				if(success)
				{
					loadDirectoryEntries();
					mDirectoryAdapter.notifyDataSetChanged();
				}
				else
				{
					AlertDialog.Builder error_d = new AlertDialog.Builder(activity);
					error_d.setTitle("Error");
					error_d.setMessage("The folder could not be created.");
					error_d.setNeutralButton("Ok",  new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
								
						}
					}).show();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		}).show();					
	}
	
	private void loadDirectoryEntries()
	{
		// Cleared in place rather than replaced, since the adapter holds this list object.
		mDirectoryEntries.clear();
		
		File folders[] = mCache.listFolders(mCurrentDirectory);
		String file_info[];
		
		// Folders are added with the FOLDER marker; the sort below puts them before all documents.
		for(File f : folders)
		{
			file_info = new String[2];
			file_info[0] = f.getName();
			file_info[1] = WPVDocumentCache.FOLDER;
			mDirectoryEntries.add(file_info);
		}
		
		// Holds the names of documents that have a conversion, matched by document file name to
		// choose CONVERTED or UNCONVERTED.
		HashSet<String> cached_files = mCache.listConvertedFiles(mCurrentDirectory);
		
		for(File f : mCache.listWPDFiles(mCurrentDirectory))
		{
			file_info = new String[2];
			file_info[0] = f.getName();
			if(cached_files.contains(file_info[0]))
				file_info[1] = WPVDocumentCache.CONVERTED;
			else
				file_info[1] = WPVDocumentCache.UNCONVERTED;
			mDirectoryEntries.add(file_info);
		}
		
		// Folders first, then the manual, then case-insensitive name order.
		Collections.sort(mDirectoryEntries, mComparator);
		
		// The empty-folder notice shows only when no folder or document was found.
		TextView empty_folder = (TextView)findViewById(R.id.empty_folder);
		
		if(mDirectoryEntries.isEmpty())
			empty_folder.setVisibility(View.VISIBLE);
		else
			empty_folder.setVisibility(View.GONE);
	}

	/**
	 * Orders {name, type} entries for the directory list.
	 */
	public class DirEntryComparator implements Comparator<String[]> 
	{
		public int compare(String[] o1, String[] o2) 
		{
			// The manual test runs only after both folder tests, so it applies to two documents or
			// two folders. The final case ignores letter case: "apple.wpd" sorts before
			// "Banana.wpd", though plain compareTo would put the capital B first.
			int retval;
			// Folders always go before the file entries
			// Also "User Manual.wpd" should be first among the files
			if(o1[1].equals(WPVDocumentCache.FOLDER) && !(o2[1].equals(WPVDocumentCache.FOLDER)))
				retval = -1;
			else if(o2[1].equals(WPVDocumentCache.FOLDER) && !(o1[1].equals(WPVDocumentCache.FOLDER)))
				retval = 1;
			else if(o1[0].equals(MANUAL_FILENAME))
				retval = -1;
			else if(o2[0].equals(MANUAL_FILENAME))
				retval = 1;
			else
				retval = o1[0].toLowerCase().compareTo(o2[0].toLowerCase());

			return retval;
		}
	}

}
