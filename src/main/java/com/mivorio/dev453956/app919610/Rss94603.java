/*
 * Shows one RSS feed, whose URL and title come from string resources, as a grid of wide 16:9 cards
 * with a pull-to-refresh spinner. RSSActivityBase calls the overrides here for its feed, adapter,
 * grid, theme and navigation settings. It also calls onFeedLoading and onFeedStopped around each
 * load, and these drive the spinner, while a pull on the spinner calls loadFeed(true).
 */
package com.mivorio.dev453956.app919610;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss94603 extends RSSActivityBase {
	/**
	 * Static and created lazily on first request, so one RowViewFinder serves every instance of
	 * this activity.
	 */
	private static RowViewFinder itemBindingUtils;
	
    @Override
    protected final int getLinkAction() {return linkAction;}
    
	@Override
	protected final String getFeedUrl() {return getString(R.string.Rss94603_rss_feed_url);}

    @Override
    protected final boolean supportsMedia() {return imagesEnabled;}
    
	@Override
	protected RecyclerView.Adapter createAdapter() {
       // Cards use the card_wide_scrim_title_date_desc_01 layout at 16:9. imagesEnabled is passed
       // here and is also returned by supportsMedia, so both follow the same flag.
       return new CardRecyclerAdapter(this, this, this, R.layout.card_wide_scrim_title_date_desc_01,
		    false, imagesEnabled, "16:9");
	}

	@Override
	protected final String getFeedType() {return "RSS";}
    
	@Override
	protected final String getFeedTitle() { return getString(R.string.Rss94603_activity_title);}
	
    @Override
    protected final void onFeedStopped() {
    		// swipeRefresh stays null until onCreate finds it, or for good if the layout has no
    		// swipe_container, so both feed callbacks check before using it.
    		if (swipeRefresh != null) {
    			swipeRefresh.setRefreshing(false);
    		}
    }
	
    @Override
    protected final void onFeedLoading() {
    		if (swipeRefresh != null) {
    			swipeRefresh.setRefreshing(true);
    		}
    }

	@Override
	protected float getDecorationSize() {return 4;}

	@Override
	protected int getDecorationType() {return 1;}

	@Override
	protected boolean getHandleCustomWindowColor() {return true;}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new RowViewFinder();
		}
		return itemBindingUtils;
	}

	/**
	 * Grid settings read by the base class: 4 columns, at least 4 spans, at most 4 in portrait and
	 * 5 in landscape, and a minimum span size of 180.
	 */
	@Override
	protected int getLayoutColumns() {return 4;}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {return true;}

	@Override
	protected float getLayoutMaxSpanSize() {return 0;}

	@Override
	protected int getLayoutMaxSpansLandscape() {return 5;}

	@Override
	protected int getLayoutMaxSpansPortrait() {return 4;}

	@Override
	protected float getLayoutMinSpanSize() {return 180;}

	@Override
	protected int getLayoutMinSpans() {return 4;}

	@Override
	protected int getLayoutStyle() {return 0;}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final Class<?> getDetailActivityClass() {return RSSClassicContentActivity.class;}

	@Override
	protected final Intent getUpIntent() {
		// The up intent targets this same activity class.
		return AppInfoHelper.createIntent(this, Rss94603.class);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected final int getThemeResourceId() {return R.style.ActivityTheme_Rss94603;}
	
	private SwipeRefreshLayout swipeRefresh;
	private boolean imagesEnabled = true;
    int linkAction = LinkAction.OPEN_IN_APP;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the material parent
     * can be reached.
     */
    private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Always call the superclass so it can restore the view hierarchy
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Rss94603_activity_title);
        // Looked up after super.onCreate, once the content view is in place. With no
        // swipe_container, the refresh gesture is simply not wired up.
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public final void onRefresh() {
                	Rss94603.this.loadFeed(true);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }

}
