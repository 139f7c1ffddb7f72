/*
 * Shows a paged list of articles from DatabaseProvider, 20 rows per page, narrowed by a category
 * and a search query kept in fields. On first launch, when the provider reports zero articles, an
 * AsyncTask parses 225 raw XML files into the provider behind a progress dialog and a status-bar
 * notification, then builds the screen. Filter changes recount with totalArticle() first, then
 * listArticle() loads the page and setTitle() and setGoList() refresh the header and jump list;
 * paging only reloads the list and header. category, query and page are shared state read by each
 * provider query, so they must be set before those calls.
 */
package com.obvenor.islamjawab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity {
	// variable
	private final String TAG = "MainActivity";
	private ListView mListView;
	/**
	 * Rows per page and the offset step, so page p starts at row (p-1)*limit.
	 */
	private int limit=20;
	/**
	 * One-based current page.
	 */
	private int page=1;
	private int totalPage=0;
	private int totalArticle=0;
	/**
	 * Number of raw resources, data_1 through data_225, read on first launch.
	 */
	private final int TOTAL_DATA=225;
	private final String FILE_NAME="data";
	private String query="";							// query search
	private String category="";							// query category
	/**
	 * Created while totalPage is still 0, so both arrays start empty until setGoList and
	 * setCategory fill them.
	 */
	private String [] goList = new String[totalPage];	// go to page in dialog
	private String [] categoryList = new String[totalPage];
	private int categorySelected=0;
	
	// button
	private TextView titleLeft;
	private TextView titleRight;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton goButton;
	private ImageButton categoryButton;
	private ImageButton searchButton;

	//progess dialog
	private ProgressDialog loading;
	/**
	 * Posts init on the main thread; UploadTask clears its pending callbacks when it finishes.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Picks a thumbnail for each bound row.
	 */
	Random rand = new Random();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// check first time list
		totalArticle();
		// An empty count means the article table has not been filled yet, so the raw XML files are
		// imported first. init runs when UploadTask finishes, or after 10 seconds if that comes
		// first, and then again when it finishes.
		if(totalArticle==0) {
			// create progress bar
			loading = new ProgressDialog(this);
			loading.setTitle("Sedang membaca artikel");
			loading.setMessage("Silahkan tunggu beberapa detik...");
			loading.setCancelable(false);
			loading.setMax(100);
			loading.show();
			uiHandler.postDelayed(new Runnable() {
			public void run() {
					loading.dismiss();
					init();
				}
			}, 10000); // time : 10 seconds
			
			// parse a feed from XML file 
			new UploadTask(getApplicationContext()).execute(0);
		}
		else {
			// When articles already exist, init runs on a later pass of the main message loop
			// rather than inside onCreate.
			uiHandler.post(new Runnable() {
			public void run() {
					init();
				}
			});
		}
		
	}
	
	/**
	 * Binds views and listeners, then loads counts, the first page, the jump and category lists
	 * and the header, and finally applies any search intent. It can run more than once, after the
	 * timed fallback and after UploadTask, and each run finds the views and sets the listeners
	 * again.
	 */
	private void init() {
		// search list
		mListView = (ListView) findViewById(R.id.list_article);
		
		// variable button
		titleLeft = (TextView) findViewById(R.id.left_title);
		titleRight = (TextView) findViewById(R.id.right_title);
		prevButton = (ImageButton) findViewById(R.id.prev_btn);
		
		// The list opens on page 1, so there is nothing to go back to.
		prevButton.setClickable(false);
		prevButton.setEnabled(false);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previous();
			}
		});
		nextButton = (ImageButton) findViewById(R.id.next_btn);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
		goButton = (ImageButton) findViewById(R.id.go_btn);
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
			    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			    builder.setTitle("Loncat ke halaman :");
			    // Dialog items are zero-based, so page 3 is item 2.
			    int selected = page - 1;
			    builder.setSingleChoiceItems(goList, selected, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			    	    // which is zero-based and go() adds one, so picking "Halaman 3" (which =
			    	    // 2) shows page 3.
			    	    page = which;
			    	    go();
			    		dialog.dismiss();
			        }
			    });
			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	dialog.dismiss();
			        }
			    });
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		});
		categoryButton = (ImageButton) findViewById(R.id.category_btn);
		categoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			    builder.setTitle("Pilih kategori :");
			    builder.setSingleChoiceItems(categoryList, categorySelected, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			    	    // The label chosen here is turned into a bare category name by
			    	    // listArticleByCategory.
			    	    categorySelected = which;
			    	    listArticleByCategory();
			    		dialog.dismiss();
			        }
			    });
			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	dialog.dismiss();
			        }
			    });
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		});
		searchButton = (ImageButton) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no active search the button opens the system search UI; with one it clears
				// the query, reloads the unfiltered list and restores the search icon.
				if(query.equals("")) {
					onSearchRequested();
				} else {
					query = "";
					listArticleBySearch();
					searchButton.setImageResource(R.drawable.menu_search);
				}
			}
		});
		
		// Recounted here because after an import the count taken in onCreate was zero.
		totalArticle();
		listArticle();
		setGoList();
		setCategory();
		setTitle();
		
		// search intent
        Intent intent = getIntent();
		handleIntent(intent);
        
		// A single page of results leaves nothing to move forward to.
		if(page == totalPage) {
			nextButton.setClickable(false);
			nextButton.setEnabled(false);
		}
	}
	
	/**
	 * Advances one page unless already on the last; the next button is then disabled once the last
	 * page is reached.
	 */
	private void next() {
		if(page >= totalPage) {
			;
		} else {
			page++;
			listArticle();
			setTitle();
			
			prevButton.setClickable(true);
			prevButton.setEnabled(true);
		}
		if(page == totalPage) {
			nextButton.setClickable(false);
			nextButton.setEnabled(false);
		}
	}
	
	/**
	 * Has no lower bound of its own; it relies on the previous button being disabled on page 1.
	 */
	private void previous() {
		page--;
		listArticle();
		setTitle();
		
		nextButton.setClickable(true);
		nextButton.setEnabled(true);
		
		if(page == 1) {
			prevButton.setClickable(false);
			prevButton.setEnabled(false);
		}
	}

	/**
	 * Expects page to hold the zero-based dialog index and turns it into the one-based page before
	 * loading.
	 */
	private void go() {
		page++;
		listArticle();
		setTitle();
		
		boolean prev = true;
		if(page == 1) prev = false;
		prevButton.setClickable(prev);
		prevButton.setEnabled(prev);
		
		boolean next = true;
		if(page == totalPage) next = false;
		nextButton.setClickable(next);
		nextButton.setEnabled(next);
	}

	/**
	 * The right title shows the row range of the current page, capped by the article count on the
	 * last page. With 45 articles, page 2 gives "Hal. 2 : 21 - 40 dari 45" and page 3 gives "Hal.
	 * 3 : 41 - 45 dari 45".
	 */
	private void setTitle() {
		if(page >= totalPage) 
			titleRight.setText("Hal. "+page+" : "+((page-1)*limit+1)+" - "+totalArticle+" dari "+totalArticle);
		else 
			titleRight.setText("Hal. "+page+" : "+((page-1)*limit+1)+" - "+page*limit+" dari "+totalArticle);
		// Guards the lookup while categoryList is still empty.
		if(categoryList.length>0) titleLeft.setText("Kategori : " + categoryList[categorySelected]);
	}

	private void setGoList() {
		goList = new String[totalPage];
		for(int i = 0; i < totalPage; i++)
			goList[i] = "Halaman " + (i+1); 
	}

	/**
	 * Item 0 ("SEMUA") clears the filter; other labels look like "Name (N)" and their last
	 * space-separated token is dropped. For example "Doa Harian (7)" splits into three tokens and
	 * the first two are joined back as "Doa Harian". Resets to page 1 and recounts because the
	 * result set changes.
	 */
	private void listArticleByCategory() {
		page = 1;
		// get query by category
		if(categorySelected == 0) category = "";
		else {
			category = "";
			String [] tmp = categoryList[categorySelected].split(" ");
			for(int i = 0; i < tmp.length - 1; i++) {
				if(i==tmp.length-2) category += tmp[i];
				else category += tmp[i] + " ";
			}
		}
		totalArticle();
		listArticle();
		setTitle();
		setGoList();
	}
	
	/**
	 * Reruns the same reload as a category change with query now set or cleared; page goes back to
	 * 1 because the row count changes.
	 */
	private void listArticleBySearch() {
		page = 1;
		// category keeps the bare name that listArticleByCategory set
		totalArticle();
		listArticle();
		setTitle();
		setGoList();
	}
	
	/**
	 * Reads the "total" row the provider returns for the current category and query, then rounds
	 * pages up: 45 articles give 45/20 = 2 with remainder 5, so 3 pages; 40 give exactly 2; 0
	 * gives 0.
	 */
	private void totalArticle() {
		Cursor cursor = managedQuery(Uri.withAppendedPath(DatabaseProvider.CONTENT_URI, "total"),null,null, new String[] {category, query}, null);
		cursor.moveToFirst();
		int cIndex = cursor.getColumnIndexOrThrow("total");        
		totalArticle = Integer.parseInt(cursor.getString(cIndex));
		if(totalArticle%limit==0) totalPage=totalArticle/limit;
		else totalPage=totalArticle/limit+1;
	}
	
	/**
	 * Builds the labels for the category dialog. The array has one slot per cursor row; slot 0 is
	 * the fixed "SEMUA" entry, and the loop, starting after moveToFirst, fills the later slots
	 * from the second row on as "category (total)".
	 */
	private void setCategory() {
		Cursor cursor = managedQuery(Uri.withAppendedPath(DatabaseProvider.CONTENT_URI, "category"),null,null, null, null);
		if(cursor!=null) { 
			int count=0;
			categoryList = new String [cursor.getCount()];
			categoryList[count] = "SEMUA"; count++;
			cursor.moveToFirst();
			while (cursor.moveToNext()) {
				int cIndex = cursor.getColumnIndexOrThrow("category");    
				int tIndex = cursor.getColumnIndexOrThrow("total");
				categoryList[count] = cursor.getString(cIndex) + " (" + cursor.getString(tIndex) + ")";
				count++;
			}
		}
	}
	
	/**
	 * Queries one page for the current category and query. The page window travels as
	 * "offset,limit" in the sortOrder argument, so page 3 sends "40,20". Also resets the enabled
	 * state of both paging buttons.
	 */
	private void listArticle() {
		// called the query method 
		Cursor cursor = managedQuery(DatabaseProvider.CONTENT_URI, null,null, new String[] {category, query}				// category and search query
				, (page-1)*limit+","+limit);	// offset, limit
		//construct a four-column SimpleCursorAdapter to map between cursor and ListView
		String[] from = new String[] { "title", "descriprion", "pubdate", "link"};
		SimpleCursorAdapter items = new SimpleCursorAdapter(MainActivity.this, R.layout.item, cursor, from, new int[] { R.id.title, R.id.description, R.id.date, R.id.icon_thumb });
            
		// create viewBinder for word using android HTML framework to format post
		items.setViewBinder(new SimpleCursorAdapter.ViewBinder() {				
			// column is the cursor column index; each branch reads its value by column name, and
			// returning true for every column stops SimpleCursorAdapter from binding anything
			// itself.
			public boolean setViewValue(View view, Cursor cursor, int column) {	
				if (column == 1) {
					TextView tv = (TextView) view;
					String str = cursor.getString(cursor.getColumnIndex("title"));
					// Title and description go through Html.fromHtml so markup in the feed text
					// shows formatted.
					tv.setText(Html.fromHtml(str));
					return true;
				}
				else if (column == 2)
				{
				    TextView tv = (TextView) view;
				    String str = cursor.getString(cursor.getColumnIndex("descriprion"));
				    tv.setText(Html.fromHtml(str));
					return true;
				}
				else if (column == 3)
				{
					TextView tv = (TextView) view;
				    String str = cursor.getString(cursor.getColumnIndex("pubdate"));
				    tv.setText(DateFormat.parse(str));
					return true;
				}
				else if(column == 4)
				{
					ImageView thumb = (ImageView) view;
					// Picks one of thumb_1 to thumb_20 at random each time a row is bound, so a
					// row's picture can change as the list scrolls.
					int rID = getResources().getIdentifier("thumb_"+(rand.nextInt(20)+1), "drawable", "com.obvenor.islamjawab");
					thumb.setImageResource(rID);
					return true;
				}
				return true;
			}
		});
		
		//set the adapter
		mListView.setAdapter(items);
		
		// Item has been clicked
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Launch activity to view current article
					Intent articleIntent = new Intent(getApplicationContext(), ArticleActivity.class);
					// id is the row's _id value, which CursorAdapter passes to item clicks, so the
					// article activity receives a URI for that row.
					Uri data = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI, String.valueOf(id));
					articleIntent.setData(data);
					startActivity(articleIntent);
				}
		});
		
		boolean prev = true;
		if(page == 1) prev = false;
		prevButton.setClickable(prev);
		prevButton.setEnabled(prev);
		
		boolean next = true;
		// Uses >= so an empty result with totalPage 0 also disables next.
		if(page >= totalPage) next = false;
		nextButton.setClickable(next);
		nextButton.setEnabled(next);
	}
	
	/**
	 * Base provider URI that UploadTask extends with the "add" path.
	 */
	public Uri getProvider()
	{
		return DatabaseProvider.CONTENT_URI;
	}
	
	// asynch task for install article
	public class UploadTask extends AsyncTask<Integer, Integer, Void> {
		/**
		 * Wraps the status-bar notification that shows import progress.
		 */
		private NotificationHelper mNotificationHelper;
		
		//constructor
		public UploadTask(Context context) {
			mNotificationHelper = new NotificationHelper(context);
		}
		 
		/**
		 * Creates the notification before the import starts; progressUpdate and completed use what
		 * it sets up.
		 */
		protected void onPreExecute() {
			mNotificationHelper.createNotification();
		}
	    
		/**
		 * Reads each data_i raw resource in turn, parses it and sends each entry's fields to the
		 * provider's "add" path as selection arguments. count runs across all files, so the
		 * progress value is the total number of entries stored so far.
		 */
		protected Void doInBackground(Integer... integers) {
			Log.d(TAG,"Loading article...");
			Resources resources = getResources();
			int count=1;
			for(int i=1; i<=TOTAL_DATA; i++) {
				int rID = resources.getIdentifier(FILE_NAME+"_"+i, "raw", "com.obvenor.islamjawab");
				Log.d(TAG,"ID..."+rID);
				InputStream in = resources.openRawResource(rID);
				
				XmlFeedParser xfp = new XmlFeedParser();
				try {
					List<XmlFeedParser.Entry> entries = xfp.parse(in);
					Log.d(TAG,"Entries : "+entries.toString());
					for (XmlFeedParser.Entry entry : entries) {
						// Add entry into the database
						managedQuery(Uri.withAppendedPath(getProvider(), "add"), null, null, 
								new String[] {
								entry.TITLE, entry.DESCRIPTION, entry.CONTENT, entry.CATEGORY, entry.CREATOR, entry.DATE, entry.LINK},
								null);
						Log.d(TAG,"TITLE : "+entry.TITLE);
						publishProgress(count);
						count+=1;
						
					}
				} catch (XmlPullParserException e) {
					// A parse or read failure only skips the rest of that file; the loop goes on
					// to the next one and the finally block still closes the stream.
					e.printStackTrace();
					Log.e(TAG,e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
			Log.d(TAG,"DONE loading article.");
			return null;
		}
	 
		/**
		 * Runs on the main thread with the running entry count.
		 */
		protected void onProgressUpdate(Integer... progress) {
			mNotificationHelper.progressUpdate(progress[0]);
		}
	 
		protected void onPostExecute(Void result) {
			mNotificationHelper.completed();
			// Drops the 10-second fallback if it has not run yet, so it will not trigger init
			// afterwards.
			uiHandler.removeCallbacksAndMessages(null);
			loading.dismiss();
			init();
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls, such as in init, see the latest search.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only search intents change state; a search resets to page 1, reloads with the new query
        // and switches the search button to a back icon.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // start from the first page
            page = 1;
            listArticleBySearch();
            searchButton.setImageResource(R.drawable.menu_back);
        }
    }

	/**
	 * Back asks for confirmation instead of closing at once; only "Ya" finishes the activity.
	 */
	public void onBackPressed() {
		openQuitDialog();
	}

	private void openQuitDialog() {
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
		quitDialog.setTitle("Konfirmasi");
		quitDialog.setMessage("Anda akan keluar dari aplikasi ini. Lanjutkan?");
		quitDialog.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		quitDialog.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		quitDialog.show();
	}

	//Adds items on the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	//Add behaviour for menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items return false so the platform can handle them.
		boolean result = true;
	
		switch (item.getItemId()) {

		case R.id.menu_guide:
			Intent i = new Intent(MainActivity.this, GuideActivity.class);
			startActivity(i);
			break;
		case R.id.menu_about :
			Intent j = new Intent(MainActivity.this, AboutActivity.class);
			startActivity(j);
			break;
		default:
			result = false;
		}
	
		return result;
	}
}
