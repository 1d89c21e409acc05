/*
 * Runs the quote-browsing screen: five toggle tabs switch a ViewFlipper between random, author,
 * topic, source and starred panels, and widget clicks and search intents open two more panels.
 * Every switch goes through flipView, which cancels background work, installs a QuoteManager for
 * that panel (only the random one is kept across switches) and starts a fetch when it is given a
 * seed quote. Fetches and searches run on worker threads that report back through Handlers.
 * populateQuote then fills the card, syncs the star checkbox with the database and passes the
 * quote to the widget service. The fetching flag, the threads' cancelled flags and
 * starManualChange stop stale threads and programmatic checkbox changes from acting on the current
 * state, and a detected shake fetches a random quote while the random panel is shown.
 */
package com.renlenix.quotepedia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.renlenix.quotepedia.R;
import com.renlenix.quotepedia.database.DatabaseAdapter;
import com.renlenix.quotepedia.database.QuoteType;
import com.renlenix.quotepedia.managers.AuthorQuoteManager;
import com.renlenix.quotepedia.managers.FreebaseQuoteManagerException;
import com.renlenix.quotepedia.managers.QuoteManager;
import com.renlenix.quotepedia.managers.RandomQuoteManagerFactory;
import com.renlenix.quotepedia.managers.SearcherQuoteManager;
import com.renlenix.quotepedia.managers.SingluarQuoteManager;
import com.renlenix.quotepedia.managers.SourceQuoteManager;
import com.renlenix.quotepedia.managers.TopicQuoteManager;
import com.renlenix.quotepedia.managers.WidgetQuoteManager;
import com.renlenix.quotepedia.pojo.IdNamePair;
import com.renlenix.quotepedia.pojo.Quote;
import com.renlenix.quotepedia.utils.LogUtil;
import com.renlenix.quotepedia.utils.TopExceptionHandler;
import com.renlenix.quotepedia.widget.QuoteWidget;
import com.renlenix.quotepedia.widget.WidgetUpdaterService;

import java.util.ArrayList;
import java.util.List;

public class Main extends Activity implements SensorEventListener {

    private static final String TAG = Main.class.getSimpleName();

    /**
     * WIDGET and SEARCH have no tab and are reached only through intents. The flipper child
     * indices used in flipView follow this declaration order, from RANDOM at 0 to SEARCH at 6.
     */
    private enum Mode {
        RANDOM, AUTHOR, TOPIC, SOURCE, STARRED, WIDGET, SEARCH
    };

    /**
     * Ids passed to showDialog and removeDialog and handled by onCreateDialog.
     */
    private static final int DIALOG_CHOOSE_SEARCH_RESULT = 0;
    private static final int DIALOG_STARRED = 1;

    private static final int MENU_SETTINGS = 0;

    /**
     * True means the next star checkbox change came from the user and must be written to the
     * database. populateQuote sets it false just before a programmatic setChecked, and the
     * listener consumes it by setting it back to true.
     */
    private boolean starManualChange = true;

    // Buttons
    private ToggleButton starredButton;
    private ToggleButton randomTab;
    private ToggleButton sourceTab;
    private ToggleButton authorTab;
    private ToggleButton topicTab;
    private ImageView rightView;
    private ImageView leftView;

    // Content views & buttons
    private ProgressBar progressBar;
    private TextView quoteView;
    private TextView authorView;
    private ImageView wikipediaButton;
    private CheckBox star;
    private TextView authorMore;
    private View authorMoreBreak;
    private TextView sourceMore;
    private View sourceMoreBreak;
    private TextView topicMore;
    private View topicMoreBreak;
    private Button shareButton;

    // Scrolling
    private ScrollView scrollView;
    private LinearLayout contentView;

    // Pen buttons
    private ImageView randomPen;
    private ImageView authorPen;
    private ImageView topicPen;
    private ImageView sourcePen;

    // Search buttons & views
    private ImageView authorSearch;
    private EditText authorText;
    private ImageView topicSearch;
    private EditText topicText;
    private ImageView sourceSearch;
    private EditText sourceText;

    /**
     * Manager for the current panel. flipView replaces it on each switch, and the worker threads
     * read this field when they run.
     */
    private QuoteManager quoteManager;
    /**
     * Created once per activity, so the random panel keeps its current quote and history when the
     * user leaves and returns to it.
     */
    private QuoteManager randomQuoteManager = RandomQuoteManagerFactory.create();

    /**
     * Trimmed query captured on the UI thread by search() for SearchThread to read.
     */
    private String searchText;
    /**
     * EditText of the latest search. hideKeyboard, the result dialog and searchHandler read it, so
     * search() must run before any of them.
     */
    private EditText input = null;

    /**
     * Replaced by SearchThread; the names in the result dialog follow the same order, so a clicked
     * row index selects the matching pair.
     */
    private List<IdNamePair> searchResults = new ArrayList<IdNamePair>();
    /**
     * Filled by getQuoteList, index-aligned with the rows of the starred dialog.
     */
    private List<Quote> quotesList;

    /**
     * True from the start of fetchQuote until the fetcher's finally block or the next flipView.
     * While it is set, further fetch requests such as repeated arrow taps are ignored.
     */
    private boolean fetching = false;

    private SearchThread searchThread;

    private QuoteFetcherThread quoteFetcherThread;

    private Animation slideInLeft;
    private Animation slideOutRight;
    private ViewFlipper flipper;
    private DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
    private Mode mode = Mode.RANDOM;

    /**
     * Animation that populateQuote plays on the content. Each click method sets it before
     * fetching, which picks the slide direction.
     */
    private Animation animation;

    private SensorManager sensorManager = null;

    /**
     * Readings from the previous sampled sensor event. They start at 0, so the first sample
     * compares against zero.
     */
    private float last_x, last_y, last_z;
    private float current_x, current_y, current_z, currentForce;

    /**
     * Starting at -1 makes the first diffTime roughly the current epoch time, so the first
     * computed force is close to zero.
     */
    private long lastUpdate = -1;
    private long currentTime = -1;
    private long lastShake = -1;

    /**
     * Overwritten in onResume from the sensitivity preference before the listener is registered.
     */
    private int force_threshold = 800;

    /**
     * Indices of the x, y and z axes in SensorEvent.values.
     */
    private final int DATA_X = 0;
    private final int DATA_Y = 1;
    private final int DATA_Z = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote);
        
        TopExceptionHandler.checkForErrorsAndEmail(this);

        TextView author = (TextView) findViewById(R.id.author);
        // The asset font is loaded on each create. author and authorView look up the same view id,
        // so the quote author is drawn in this font.
        Typeface freescript = Typeface.createFromAsset(getAssets(), "fonts/FREESCPT.TTF");
        author.setTypeface(freescript);

        // Tabs
        randomTab = (ToggleButton) findViewById(R.id.random_tab);
        sourceTab = (ToggleButton) findViewById(R.id.source_tab);
        authorTab = (ToggleButton) findViewById(R.id.author_tab);
        topicTab = (ToggleButton) findViewById(R.id.topic_tab);
        starredButton = (ToggleButton) findViewById(R.id.starred);
        shareButton = (Button) findViewById(R.id.share);

        // Common Views
        progressBar = (ProgressBar) findViewById(R.id.progress);
        quoteView = (TextView) findViewById(R.id.quote);
        authorView = (TextView) findViewById(R.id.author);
        wikipediaButton = (ImageView) findViewById(R.id.wikipedia);
        star = (CheckBox) findViewById(R.id.star);
        authorMore = (TextView) findViewById(R.id.more_author);
        authorMoreBreak = findViewById(R.id.more_author_break);
        sourceMore = (TextView) findViewById(R.id.more_source);
        sourceMoreBreak = findViewById(R.id.more_source_break);
        topicMore = (TextView) findViewById(R.id.more_topic);
        topicMoreBreak = findViewById(R.id.more_topic_break);

        // Search Buttons
        authorSearch = (ImageView) findViewById(R.id.author_search);
        authorText = (EditText) findViewById(R.id.author_text);
        topicSearch = (ImageView) findViewById(R.id.topic_search);
        topicText = (EditText) findViewById(R.id.topic_text);
        sourceSearch = (ImageView) findViewById(R.id.source_search);
        sourceText = (EditText) findViewById(R.id.source_text);

        // Scroller
        scrollView = (ScrollView) findViewById(R.id.scroll);
        contentView = (LinearLayout) findViewById(R.id.scroll_content);
        // The quote card stays hidden until populateQuote shows it.
        scrollView.setVisibility(View.GONE);

        slideInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(slideInLeft);
        flipper.setOutAnimation(slideOutRight);

        // Define button behaviour
        OnClickListener buttonListener = new OnClickListener() {
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                int id = tb.getId();

                Mode m = null;

                if (id == randomTab.getId()) {
                    m = Mode.RANDOM;
                } else if (id == authorTab.getId()) {
                    m = Mode.AUTHOR;
                } else if (id == topicTab.getId()) {
                    m = Mode.TOPIC;
                } else if (id == sourceTab.getId()) {
                    m = Mode.SOURCE;
                } else if (id == starredButton.getId()) {
                    m = Mode.STARRED;
                }

                // m is null only for a button none of the five registered tabs matches; every
                // button given this listener matches one branch.
                flipView(m, tb, null);
            }
        };

        randomTab.setOnClickListener(buttonListener);
        sourceTab.setOnClickListener(buttonListener);
        authorTab.setOnClickListener(buttonListener);
        topicTab.setOnClickListener(buttonListener);
        starredButton.setOnClickListener(buttonListener);

        OnClickListener searchListener = new OnClickListener() {
            public void onClick(View v) {
                search((ImageView) v);
            }
        };
        authorSearch.setOnClickListener(searchListener);
        topicSearch.setOnClickListener(searchListener);
        sourceSearch.setOnClickListener(searchListener);

        // Setup pen onclick listeners
        OnClickListener penListener = new OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("market://search?q=pub:\"Sample Publisher\"");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }

        };
        randomPen = (ImageView) findViewById(R.id.random_pen);
        authorPen = (ImageView) findViewById(R.id.author_pen);
        topicPen = (ImageView) findViewById(R.id.topic_pen);
        sourcePen = (ImageView) findViewById(R.id.source_pen);

        randomPen.setOnClickListener(penListener);
        authorPen.setOnClickListener(penListener);
        topicPen.setOnClickListener(penListener);
        sourcePen.setOnClickListener(penListener);

        // Next/prev
        rightView = (ImageView) findViewById(R.id.right);
        leftView = (ImageView) findViewById(R.id.left);
        // The arrows stay disabled until flipView or cleanupHandler reads hasPrev and hasNext from
        // the active manager.
        leftView.setEnabled(false);
        rightView.setEnabled(false);

        leftView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clickLeft();
            }
        });

        rightView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clickRight();
            }
        });

        // Passes the shown quote, so flipView seeds the author panel with its id and name and
        // fetches at once. The topic and source links below work the same way.
        authorMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                flipView(Mode.AUTHOR, authorTab, quoteManager.getCurrent());
            }
        });

        topicMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                flipView(Mode.TOPIC, topicTab, quoteManager.getCurrent());
            }
        });

        sourceMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                flipView(Mode.SOURCE, sourceTab, quoteManager.getCurrent());
            }
        });

        // Writes a user's star or unstar to the database. Changes made by populateQuote skip the
        // database because starManualChange is false for them.
        star.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // if statement to avoid modification detected when
                // setChecked is called
                if (starManualChange) {
                    // Save to database
                    DatabaseAdapter databaseAdapter = new DatabaseAdapter(getApplicationContext());
                    Quote q = quoteManager.getCurrent();
                    // The quote is typed STARRED before saving or deleting, the same type
                    // populateQuote uses to look it up.
                    q.setQuoteType(QuoteType.STARRED);
                    if (isChecked) {
                        databaseAdapter.saveQuote(q);
                        Toast.makeText(Main.this, "Quote starred", Toast.LENGTH_SHORT).show();

                    } else {
                        databaseAdapter.deleteQuote(q);
                        Toast.makeText(Main.this, "Quote unstarred", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Consumes the one-shot flag set by populateQuote, so the next change counts
                    // as the user's again.
                    starManualChange = true;
                }
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Quote q = quoteManager.getCurrent();
                // Sharing does nothing until a quote has been loaded.
                if (q != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Quotepedia: " + q.getAuthorName());
                    intent.putExtra(Intent.EXTRA_TEXT, q.getText() + "\n- " + q.getAuthorName());

                    startActivity(Intent.createChooser(intent, "Share Quote"));
                }
            }
        });

        quoteView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the text as displayed, with the curly quote marks and the trailing space
                // that populateQuote adds after the author.
                String quoteText = quoteView.getText() + "\n- " + authorView.getText();
                clipboard.setText(quoteText);
                Toast.makeText(Main.this, "Quote copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        // Opens the random panel first. flipView starts no fetch here, so a quote shows only if
        // the random manager already has a current one.
        flipView(Mode.RANDOM, randomTab, null);
    }

    /**
     * Unchecks all tab buttons.
     */
    private void disableAllTabs() {
        // setChecked does not fire the tabs' OnClickListener, so unchecking here never calls back
        // into flipView.
        randomTab.setChecked(false);
        sourceTab.setChecked(false);
        authorTab.setChecked(false);
        topicTab.setChecked(false);
        starredButton.setChecked(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to "700" when the preference is unset. A stored value that is not a decimal
        // integer makes parseInt throw.
        String threshold = prefs.getString(PreferencesActivity.PREF_KEY_SENSITIVITY, "700");
        force_threshold = Integer.parseInt(threshold);

        // The accelerometer listener is registered here and removed in onPause, so shakes are only
        // detected while the screen is in the foreground.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // register this class as a listener for the accelerometer sensor
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        // A widget click can reach the activity through its launching intent, so it is checked
        // here on each resume. handleIntent strips the quote id, so a later resume with the same
        // intent does not reload the quote.
        String action = getIntent().getAction();
        // Check to open quote from widget
        if (action != null && action.equals(QuoteWidget.ACTION_CLICK)) {
            LogUtil.i(TAG, "Coming from Widget...");
            handleIntent(getIntent());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.i(TAG, "onNewIntent called: " + TAG);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A search intent opens the search panel with the query. A widget click opens the widget
        // panel, using a placeholder quote that carries only the clicked id.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doMySearch(query);
        } else if (QuoteWidget.ACTION_CLICK.equals(intent.getAction())) {
            String quoteId = intent.getStringExtra("quoteId");
            if (quoteId != null && quoteId.length() > 0) {
                disableAllTabs();

                Quote tmp = new Quote();
                tmp.setId(quoteId);
                flipView(Mode.WIDGET, null, tmp);

                // Removing the id makes the quoteId check above fail on later resumes, which keeps
                // the widget quote from reloading each time.
                intent.removeExtra("quoteId");
            }
        }
    }

    private void doMySearch(String query) {
        LogUtil.d(TAG, "Search called: query=" + query);
        Quote tmp = new Quote();
        // flipView reads the search query from the seed quote's text, so the query travels as a
        // placeholder Quote.
        tmp.setText(query.trim());
        flipView(Mode.SEARCH, null, tmp);

    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    private void clickLeft() {
        // slide_left is used for the previous quote and slide_right for the next; populateQuote
        // plays whichever was set last.
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
        fetchQuote(Action.PREV);
    }

    private void clickRight() {
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_right);
        fetchQuote(Action.NEXT);
    }

    private void clickRandom() {
        // Shakes outside the random panel are ignored.
        if (mode.equals(Mode.RANDOM)) {
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_right);
            fetchQuote(Action.RANDOM);
        }
    }

    /**
     * Flip to a view. If the q arg is null, just transition to the view,
     * otherwise populate additional data from q (i.e. author id, name. etc)
     * 
     * @param m
     *            The mode to set
     * @param tb
     *            The tab to check. May be null.
     * @param q
     *            The additional information to populate. May be null.
     */
    private void flipView(Mode m, ToggleButton tb, Quote q) {
        // Cancelling first means results that arrive late from the previous mode are dropped. The
        // flag is reset here because a cancelled fetcher leaves it untouched.
        cancelThreads();
        fetching = false;
        progressBar.setVisibility(View.INVISIBLE);
        // The card is hidden until the new mode's first quote is populated.
        scrollView.setVisibility(View.GONE);

        mode = m;

        // Make sure no other tabs are set
        disableAllTabs();
        if (tb != null) {
            tb.setChecked(true);
        }

        String topic = null, authorId = null, authorName = null;
        String sourceId = null, sourceName = null;
        String id = null;
        String text = null;

        if (q != null) {
            topic = q.getSubject();
            authorId = q.getAuthorId();
            authorName = q.getAuthorName();
            sourceId = q.getSourceId();
            sourceName = q.getSourceName();
            id = q.getId();
            text = q.getText();
        }

        leftView.setEnabled(false);
        rightView.setEnabled(false);

        // For author and source a fetch starts only when the seed has both id and name, and for
        // topic when it has a subject. Otherwise the panel waits for a search with its field text
        // selected, so typing replaces it.
        switch (m) {
        case RANDOM:
            flipper.setDisplayedChild(0);
            // The kept random manager is reused. Its current quote is shown without a fetch, and
            // the arrows are set directly because no cleanup message will follow.
            quoteManager = randomQuoteManager;

            Quote current = quoteManager.getCurrent();
            if (current != null) {
                animation = AnimationUtils.loadAnimation(this, R.anim.slide_right);
                populateQuote(current);
            }
            leftView.setEnabled(quoteManager.hasPrev());
            rightView.setEnabled(quoteManager.hasNext());
            break;
        case AUTHOR:
            flipper.setDisplayedChild(1);
            quoteManager = new AuthorQuoteManager(authorId);
            if (authorId != null && authorName != null) {
                authorText.setText(authorName);
                clickRight();
            }
            authorText.selectAll();
            break;
        case TOPIC:
            flipper.setDisplayedChild(2);
            quoteManager = new TopicQuoteManager(topic);
            if (topic != null) {
                topicText.setText(topic);
                clickRight();
            }
            topicText.selectAll();
            break;
        case SOURCE:
            flipper.setDisplayedChild(3);
            quoteManager = new SourceQuoteManager(sourceId);
            if (sourceId != null && sourceName != null) {
                sourceText.setText(sourceName);
                clickRight();
            }
            sourceText.selectAll();
            break;
        case STARRED:
            flipper.setDisplayedChild(4);
            quoteManager = new SingluarQuoteManager();
            // The dialog is removed before it is shown so onCreateDialog rebuilds it from the
            // current starred list rather than reusing a cached one.
            removeDialog(DIALOG_STARRED);
            showDialog(DIALOG_STARRED);
            break;
        case WIDGET:
            flipper.setDisplayedChild(5);
            // The widget and search panels fetch right away through getNext, seeded with the quote
            // id or the query text.
            quoteManager = new WidgetQuoteManager(id);
            clickRight();
            break;
        case SEARCH:
            flipper.setDisplayedChild(6);
            quoteManager = new SearcherQuoteManager(text);
            clickRight();
            break;
        default:
            break;
        }
    }

    /**
     * Enum for actions that can occur when fetching quotes.
     */
    public static enum Action {
        PREV, NEXT, RANDOM;
    }

    /**
     * Fetch a quote from the current QuoteManager using the given action.
     */
    private void fetchQuote(Action action) {
        LogUtil.d(TAG, "fetching=" + fetching);
        // Example: a second right tap during a fetch finds fetching true and does nothing, and the
        // thread already started delivers one quote.
        if (!fetching) {
            fetching = true;
            scrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The thread reads quoteManager when it runs, not when it is built.
            quoteFetcherThread = new QuoteFetcherThread(action);
            quoteFetcherThread.start();
        }
    }

    private void search(ImageView view) {
        // Picks the EditText next to the tapped search icon. Only these three icons carry this
        // listener.
        if (view.getId() == (authorSearch.getId())) {
            input = authorText;

        } else if (view.getId() == (topicSearch.getId())) {
            input = topicText;

        } else if (view.getId() == (sourceSearch.getId())) {
            input = sourceText;
        }

        searchText = input.getText().toString().trim();

        // The manager is reset before the new search, and the arrows stay disabled until
        // cleanupHandler reads hasPrev and hasNext again.
        quoteManager.reset();

        leftView.setEnabled(false);
        rightView.setEnabled(false);

        // Hide scroll view and show progress bar
        scrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Needs input, which was assigned above, for the window token.
        hideKeyboard();

        // Kept in a field so cancelThreads can reach it when the mode changes.
        searchThread = new SearchThread();
        searchThread.start();
    }

    private void populateQuote(final Quote q) {
        // The quote reaches the widget service through its static field, then the service is
        // started.
        WidgetUpdaterService.quote = q;
        Intent i = new Intent(getApplicationContext(), WidgetUpdaterService.class);
        startService(i);

        // check quote is starred
        q.setQuoteType(QuoteType.STARRED);
        Quote qDb = databaseAdapter.getQuote(q);

        boolean oldStatus = star.isChecked();
        boolean newStatus = qDb != null;

        // setChecked fires the listener only when the state actually changes. Setting the flag
        // without this check would leave it false and swallow the user's next tap.
        if (oldStatus != newStatus) {
            starManualChange = false;
            star.setChecked(newStatus);
        }

        // The quote text is wrapped in curly quote marks, and a space is appended after the author
        // name.
        quoteView.setText("\u201c" + q.getText() + "\u201d");
        authorView.setText(q.getAuthorName() + " ");

        if (q.getAuthorWikipediaUrl() != null) {
            wikipediaButton.setVisibility(View.VISIBLE);
            // The listener is replaced on each populate and captures this quote's URL.
            wikipediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(q.getAuthorWikipediaUrl());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
        } else {
            wikipediaButton.setVisibility(View.GONE);
        }

        // Each More link is hidden when its value is null or when the panel already browses that
        // dimension. For example, on the topic panel the topic link stays hidden.
        if (q.getAuthorName() != null && !mode.equals(Mode.AUTHOR)) {
            authorMore.setVisibility(View.VISIBLE);
            authorMoreBreak.setVisibility(View.VISIBLE);
            authorMore.setText("More by " + q.getAuthorName());
        } else {
            authorMore.setVisibility(View.GONE);
            authorMoreBreak.setVisibility(View.GONE);
        }

        if (q.getSubject() != null && !mode.equals(Mode.TOPIC)) {
            topicMore.setVisibility(View.VISIBLE);
            topicMoreBreak.setVisibility(View.VISIBLE);
            topicMore.setText("More about " + q.getSubject());
        } else {
            topicMore.setVisibility(View.GONE);
            topicMoreBreak.setVisibility(View.GONE);
        }

        if (q.getSourceName() != null && !mode.equals(Mode.SOURCE)) {
            sourceMore.setVisibility(View.VISIBLE);
            sourceMoreBreak.setVisibility(View.VISIBLE);
            sourceMore.setText("More from " + q.getSourceName());
        } else {
            sourceMore.setVisibility(View.GONE);
            sourceMoreBreak.setVisibility(View.GONE);
        }

        // show scroll view at top
        scrollView.setVisibility(View.VISIBLE);
        // Shows the card scrolled to the top, then plays the animation. Every path that reaches
        // here sets animation first, through a click method or the random branch of flipView.
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        contentView.startAnimation(this.animation);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;

        switch (id) {
        case DIALOG_CHOOSE_SEARCH_RESULT: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Search for:");
            // Row which selects searchResults.get(which). The pick becomes the manager's search,
            // and clickRight fetches its first quote.
            builder.setItems(extractResults(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IdNamePair pair = searchResults.get(which);
                    input.setText(pair.getName());
                    input.selectAll();
                    quoteManager.setSearch(pair);
                    clickRight();
                }
            });
            alertDialog = builder.create();
            break;
        }
        case DIALOG_STARRED: {
            // Reloads quotesList from the database, so the row indices match the quotes listed
            // here.
            String[] starredQuotes = getQuoteList(QuoteType.STARRED);
            if (starredQuotes.length > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Starred");
                builder.setItems(starredQuotes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Quote q = quotesList.get(which);
                        ((SingluarQuoteManager) quoteManager).setQuote(q);
                        clickRight();
                    }
                });
                alertDialog = builder.create();
            } else {
                // With no starred quotes only the toast is shown, and null is returned instead of
                // a dialog.
                Toast.makeText(this, "No starred quotes yet", Toast.LENGTH_SHORT).show();
            }

            break;
        }
        }
        return alertDialog;
    }

    private String[] getQuoteList(QuoteType type) {
        // Example: three starred quotes give a three-element array, and row i shows the text of
        // quotesList.get(i).
        quotesList = databaseAdapter.getAllQuotes(type);

        String[] result = new String[quotesList.size()];

        for (int i = 0; i < quotesList.size(); i++) {
            Quote q = quotesList.get(i);
            result[i] = q.getText();
        }

        return result;
    }

    /**
     * Extract a string array of all the search results.
     * 
     * @return All search results
     */
    private String[] extractResults() {
        String[] results;
        // A null result list yields an empty array, so the dialog is built with no rows.
        if (searchResults != null) {
            results = new String[searchResults.size()];

            for (int i = 0; i < searchResults.size(); i++) {
                IdNamePair pair = searchResults.get(i);
                results[i] = pair.getName();
            }
        } else {
            results = new String[0];
        }

        return results;
    }

    /**
     * Hide the keyboard.
     */
    private void hideKeyboard() {
        // Keeps the keyboard hidden for the window from now on and also hides it right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Cancel any existing threads.
     */
    private void cancelThreads() {
        // Only flags are set here. A running thread still finishes its manager call, but it then
        // skips its handler messages.
        if (quoteFetcherThread != null) {
            quoteFetcherThread.cancel();
        }

        if (searchThread != null) {
            searchThread.cancel();
        }
    }

    /**
     * The handlers are created while the activity is constructed on the main thread, so their
     * messages run where views may be touched. A null quote from the fetcher means the manager
     * found nothing.
     */
    public Handler populateQuoteHandler = new Handler() {
        public void handleMessage(Message msg) {
            Quote q = (Quote) msg.obj;
            if (q != null) {
                populateQuote(q);
            } else {
                Toast.makeText(Main.this, "No quotes found", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Handler toastHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The text travels in the message's data bundle under "message".
            String message = msg.getData().getString("message");
            Toast.makeText(Main.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Sent after every fetch or search that was not cancelled, on success or failure, to hide the
     * spinner and refresh the arrows.
     */
    private Handler cleanupHandler = new Handler() {
        public void handleMessage(Message msg) {

            progressBar.setVisibility(View.INVISIBLE);

            leftView.setEnabled(quoteManager.hasPrev());
            rightView.setEnabled(quoteManager.hasNext());
        }
    };

    private Handler searchHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Reads the list SearchThread stored. With no matches, the field text is selected so
            // the user can retype.
            if (searchResults.size() > 0) {
                removeDialog(DIALOG_CHOOSE_SEARCH_RESULT);
                showDialog(DIALOG_CHOOSE_SEARCH_RESULT);
            } else {
                Toast.makeText(Main.this, "No results found", Toast.LENGTH_SHORT).show();
                input.selectAll();
            }
        }
    };

    private class QuoteFetcherThread extends Thread {

        private boolean cancelled = false;
        private Action action;

        public QuoteFetcherThread(Action action) {
            this.action = action;
        }

        public void cancel() {
            cancelled = true;
        }

        public void run() {

            try {
                Quote quote = null;
                // Each action maps to one manager call. A null result is handed on and shown as
                // "No quotes found".
                switch (action) {
                case PREV:
                    quote = quoteManager.getPrev();
                    break;
                case NEXT:
                    quote = quoteManager.getNext();
                    break;
                case RANDOM:
                    quote = quoteManager.getRandom();
                }

                // A cancelled fetch drops its result, so a quote from the previous mode never
                // replaces the new one.
                if (!cancelled) {
                    Message msg = populateQuoteHandler.obtainMessage();
                    msg.obj = quote;
                    populateQuoteHandler.sendMessage(msg);
                }
            } catch (FreebaseQuoteManagerException e) {
                if (!cancelled) {
                    LogUtil.e(TAG, "Problem fetching quote", e);
                    Message msg = toastHandler.obtainMessage();
                    msg.getData().putString("message", "Problem fetching quote");
                    toastHandler.sendMessage(msg);
                }
            } finally {
                // A cancelled thread leaves the flag alone: flipView has already released it, and
                // it may now belong to the new mode's fetch.
                if (!cancelled) {
                    cleanupHandler.sendEmptyMessage(0);
                    fetching = false;
                }
            }
        }
    }

    private class SearchThread extends Thread {

        private boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public void run() {
            try {
                // The results are written to the shared field before the cancelled check.
                searchResults = quoteManager.search(searchText);
                if (!cancelled) {
                    searchHandler.sendEmptyMessage(0);
                }
            } catch (FreebaseQuoteManagerException e) {

                if (!cancelled) {
                    LogUtil.e(TAG, "Problem during search", e);
                    Message msg = toastHandler.obtainMessage();
                    msg.getData().putString("message", "Search failed :(");
                    toastHandler.sendMessage(msg);
                }

            } finally {
                // Search never sets fetching, so only cleanup is sent here.
                if (!cancelled) {
                    cleanupHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only the Settings item is added; onMenuItemSelected opens the preferences screen for it.
        menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);

        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
            handled = true;
            break;
        default:
            // Other items go to the default handling.
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onSensorChanged(SensorEvent event) {
        // Other sensors and events with fewer than three values are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {

            currentTime = System.currentTimeMillis();

            // Samples at most every 100 ms; events in between are dropped without updating the
            // stored readings.
            if ((currentTime - lastUpdate) > 100) {
                long diffTime = (currentTime - lastUpdate);
                lastUpdate = currentTime;

                current_x = event.values[DATA_X];
                current_y = event.values[DATA_Y];
                current_z = event.values[DATA_Z];

                // Change in the summed axes per millisecond, scaled by 10000. Example: a sum
                // change of 15 over 150 ms gives 15 / 150 * 10000 = 1000, above the default
                // threshold of 700.
                currentForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z) / diffTime * 10000;

                // Shakes less than 1000 ms after the last accepted one are ignored, so one motion
                // fetches at most one random quote.
                if (currentForce > force_threshold && (currentTime - lastShake) > 1000) {
                    LogUtil.i(TAG, "Shake detected: " + currentForce);
                    lastShake = currentTime;
                    clickRandom();
                }

                // These readings become the baseline for the next sample.
                last_x = current_x;
                last_y = current_y;
                last_z = current_z;

            }

        }

    }
}
