/*
 * Keeps a local SQLite cache of coupon listings for every city and lets the user filter and page
 * through it in a list. The listings come page by page from an HTTPS JSON endpoint. onCreate loads
 * persisted settings through ConfigManager, prepares the database and the city maps, runs the
 * first query, then starts two background threads. One thread looks up the newest version. The
 * other downloads every city into the "fresh" table and, when done, swaps it with the "show"
 * table. The search, refresh and paging buttons read only the show table, and the static fields
 * are shared between the UI thread and the worker threads.
 */
package com.android.yunhuisou;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen that also receives the list's scroll events and the clicks of every button
 * registered in initView.
 */
public class MainActivity extends ListActivity
implements AbsListView.OnScrollListener, View.OnClickListener {
	private static final  String UN_HOST2 = "base.95516.com";
	/**
	 * Host that buildUrl places after the scheme.
	 */
	private static final String UN_HOST = "content.95516.com";
	/**
	 * Ends in "?" so that buildUrl can append the query parameters directly.
	 */
	private static final String UN_URI = "/koala-pre/koala/product/coupon/offline?";
	/**
	 * In-memory mirror of the persisted configuration keys, created again in each onCreate and
	 * also read by the worker threads.
	 */
	private static SysConfigure SysConfig;
	/**
	 * The two coupon tables trade the "show" and "fresh" roles after each complete download; see
	 * ChangeCouponTable.
	 */
	private static String strCouponTable1 = "Coupons1";
	private static String strCouponTable2 = "Coupons2";
	/**
	 * CityMap maps a code to its name and CityNameMap maps a name to its code, both filled by
	 * initCityHash; if two codes share a name, CityNameMap keeps the last one read.
	 */
	private static HashMap<String, String> CityMap = new HashMap<String, String>();
	private static HashMap<String, String> CityNameMap = new HashMap<String, String>();
	private static String strLastUpdateTime = new String();
	/**
	 * Cached value from the Config table; 0 means getLastUpdateTime has not found a value yet and
	 * will query again.
	 */
	private static long lLastUpdateTime = 0;
	/**
	 * True while GetCouponThread is looping over cities; loadData() and the about dialog read it
	 * to tell the user a download is running.
	 */
	private static boolean bGettingCoupons = false;
	private static String strGettingCity = new String();
	private static ArrayList<JSONArray> CouponsArray = new ArrayList<JSONArray>();
	/**
	 * Client for the bulk download, with a 10 s call limit; OnRefresh builds its own client with 3
	 * s limits.
	 */
	private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .pingInterval(3, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
	/**
	 * Page size asked of the server; a reply with fewer entries ends paging for that city, so 30
	 * entries fetch another page and 12 stop.
	 */
	private static final int NUM_PER_PAGE = 30;

	private ListView listView;
	private Button loadMoreButton;
	private View loadMoreView;
	private ListViewAdapter adapter;
	
	private Button searchButton;
	private Button refreshButton;
	private Button aboutButton;
	private Button downpageButton;
	private Button uppageButton;
	/**
	 * Set by onScroll and counted over the list including the footer view.
	 */
	private int visibleLastIndex = 0;   //最后的可视项索引   
    private int visibleItemCount;       // 当前窗口可见项总数      
    private Handler handler = new Handler();  
    private TextInputEditText inputCity;
    private TextInputEditText inputKeyword;
    private TextInputEditText inputWithoutKeyword;
    private TextInputEditText inputNum;
    private String strFilterCity = new String();
    private String strFilterKeyword = new String();
    private String strFilterWithoutKeyword = new String();
    /**
     * Rows per page; onClick resets it to 10 for empty, unparsable or non-positive input, so the
     * page arithmetic never divides by zero.
     */
    private int iShowNum = 10;
    private boolean bFilterNotZero = false;
    private boolean bUnique = false;
    /**
     * loadData(int) treats this as zero-based and shows it plus one; LOAD_SEARCH resets it to 0
     * before any page is read.
     */
    private int currentPage = 1;
    private int totalPage = 1;
    private ImageView couponImg;
    private CheckBox notZeroCouponCheckBox;
    private CheckBox uniqueCheckBox;
    private TextView pageNumText;
    private boolean bRefresh = false;
	/**
	 * Each of these values is added to currentPage: 0 keeps it after the reset, 1 moves forward a
	 * page and -1 moves back a page.
	 */
	private static final int LOAD_SEARCH = 0;
	private static final int LOAD_DOWNPAGE = 1;
	private static final int LOAD_UPPAGE = -1;
    
    /**
     * Filled by GetNewVersionThread and read by CheckUpdate; each stays null until the lookup
     * thread has run.
     */
    private String strCurrentVer;
    private String strNewestVer;
    private String strPath;
    
  	/**
  	 * Runs the version lookup off the UI thread, presumably because CVersionCtrl.GetNewestVersion
  	 * goes to the network; the results land in the three fields above.
  	 */
  	Runnable GetNewVersionThread = new Runnable() {
		@Override
		public void run() {
			CVersionCtrl ver = new CVersionCtrl();

			strCurrentVer = ver.GetCurVersion(getApplicationContext());
			strNewestVer = ver.GetNewestVersion();
			strPath = ver.GetNewestPath();				
		}
  		
  	};

  	/**
  	 * Returns true after showing the update dialog when the newest version sorts after the current
  	 * one. The comparison is character by character and ignores case, so "V1.24" against "V1.23"
  	 * is positive at '4' versus '3'. When either version is still unknown, it starts another
  	 * lookup and returns false, so the click goes on.
  	 */
  	private boolean CheckUpdate() {
  		if (strNewestVer != null && strCurrentVer != null) {
			if (strNewestVer.compareToIgnoreCase(strCurrentVer) > 0) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle("更新提示：");
        		String string = String.format("检测到新版本:%s。", strNewestVer);
        		TextView tmp = new TextView(this);
        		String string1;
        		// Shows the download path when the lookup gave one, and a fixed message otherwise.
        		if (strPath != null && strPath.length() > 0) {
        			string1 = "下载链接为：" + strPath;
        		}
        		else {
            		string1 = "请到华为应用市场下载最新版本。";        			
        		}
    	        SpannableString sp = new SpannableString(string1);
    	        // Turns any web address inside the text into a link span; setMovementMethod below
    	        // makes that link clickable.
    	        Linkify.addLinks(sp, Linkify.WEB_URLS);
    	        tmp.setText(sp);
    	        tmp.setMovementMethod(LinkMovementMethod.getInstance());//一定要设置setMovementMethod方法，否则不能点击
    		    tmp.setGravity(Gravity.CENTER);
    		    tmp.setTextSize(16);
    		    tmp.setTextColor(Color.BLACK);

        		builder.setMessage(string);
        		builder.setCancelable(true);
        		builder.setView(tmp);
        		// Confirming terminates the whole process with System.exit(0), so the clicked
        		// action never runs.
        		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				System.exit(0);
        			}
        		});
        		AlertDialog alert = builder.create();
        		alert.show();
        		// Tells onClick to skip the button's own action.
        		return true;

			}
		}
		else {
			new Thread(GetNewVersionThread).start();
		}
		return false;
  		
  	}
  	
  	/**
  	 * Shows the time of the last successful full download; on first run the value is 0, which
  	 * formats as the start of the epoch in the device time zone.
  	 */
  	private void SetUpdateTime() {
  		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  		String strString = sdf.format(SysConfig.lLastUpdateOKTime);
  		TextView textView = findViewById(R.id.updatetime);
  		textView.setText(strString);
  		
  	}
  	
	/**
	 * Describes which coupon table the list reads (strShowTable) and which one the download fills
	 * (strFreshTable). It also holds the resume index into the city list and the last success
	 * time. Each field is kept in step with a ConfigManager key by the activity's setters.
	 */
	private class SysConfigure {
        long lLastUpdateOKTime;
        boolean bLastUpdateOK;
        int iLastUpdateCityIndex;
        String strShowTable;
        String strFreshTable;
        boolean bFirstTime;
        
        SysConfigure() {
        	lLastUpdateOKTime = 0;
        	bLastUpdateOK = false;
        	iLastUpdateCityIndex = 0;
        }
        
        /**
         * Returns the last-update-OK flag; GetCouponThread uses it to decide whether the fresh
         * table must be emptied before a new run.
         */
        boolean IsFresh() {
        	if (bLastUpdateOK) {
        		return true;
        	}
        	
        	return false;
        }
        
        /**
         * Both roles start on the same table; the first completed download then moves only the
         * fresh role to the other table.
         */
        void InitCouponTable(String sTableName) {
        	strShowTable = sTableName;
        	strFreshTable = sTableName;
        }
        
        /**
         * Plain swap of the two names in memory; the caller persists them.
         */
        void ChangeCouponTable() {
        	String sTableName = strShowTable;
        	strShowTable = strFreshTable;
        	strFreshTable = sTableName;        	
        }
	}
	
	/**
	 * First-run setup: both roles point to the first table, in memory and in the stored settings.
	 */
	private void initCouponTable() {
    	SysConfig.InitCouponTable(strCouponTable1);
    	ConfigManager.SetValueString(this, "showtable", strCouponTable1);
    	ConfigManager.SetValueString(this, "freshtable", strCouponTable1);
    	
	}
	
	/**
	 * Called after a complete download into the fresh table. When both roles name the same table,
	 * as after first use, only the fresh role moves: show=Coupons1, fresh=Coupons1 becomes
	 * fresh=Coupons2. Otherwise the roles swap, so show=Coupons1, fresh=Coupons2 becomes
	 * show=Coupons2, fresh=Coupons1, and the table just filled is the one the list reads.
	 */
	private void ChangeCouponTable() {
		if (SysConfig.strShowTable.equals(SysConfig.strFreshTable)) {
	        String sTableName;

			if (SysConfig.strFreshTable.equals(strCouponTable1)) {
				sTableName = strCouponTable2;
			}
			else {
				sTableName = strCouponTable1;
			}
			SysConfig.strFreshTable = sTableName;
        	ConfigManager.SetValueString(this, "freshtable", sTableName);
		}
		else {
			// The stored keys are written crosswise from the pre-swap names before the in-memory
			// swap, so both end up with the same result.
			ConfigManager.SetValueString(this, "showtable", SysConfig.strFreshTable);
			ConfigManager.SetValueString(this, "freshtable", SysConfig.strShowTable);
			SysConfig.ChangeCouponTable();
		}
		
	}
	
	/**
	 * Stores the current time as the last successful download, both in memory and in the settings.
	 */
	private void setLastUpdateOKTime () {
        long l = System.currentTimeMillis();

        SysConfig.lLastUpdateOKTime = l;
    	ConfigManager.SetValueLong(this, "lastupdateoktime", l);
		
	}
	
	private void setLastUpdateOK (boolean b) {


        // 更新本地标识符，表示存储时间是新的
        SysConfig.bLastUpdateOK = b;
    	ConfigManager.SetValueBoolean(this, "lastupdateok", b);
        if (b) {
            //清掉最新存储的城市位置
            setLastUpdateCityIndex(0);    		
        }
		
	}

	/**
	 * Stored after every page so that an interrupted download resumes at this city on the next
	 * start.
	 */
	private void setLastUpdateCityIndex (int i) {
		SysConfig.iLastUpdateCityIndex = i;
    	ConfigManager.SetValueInt(this, "lastupdatecityindex", i);
	}
	
	/**
	 * A missing "firsttimeuse" value marks first use and writes default values for every key.
	 * Otherwise all keys are read back into SysConfig.
	 */
	private void initConfigure () {
    	String strValue = ConfigManager.GetValueString(this, "firsttimeuse");
        
		if (strValue == null) {
            //第一次使用
            
        	//存储属性，是否是首次启动，同时更新lLastUpdateOKTime
        	ConfigManager.SetValueString(this, "firsttimeuse", "false");
            
            //初始化优惠券的存储表
            initCouponTable();

            SysConfig.lLastUpdateOKTime = 0L;
        	ConfigManager.SetValueLong(this, "lastupdateoktime", 0L);
            
            SysConfig.bLastUpdateOK = false;
        	ConfigManager.SetValueBoolean(this, "lastupdateok", false);
            
            SysConfig.iLastUpdateCityIndex = 0;
        	ConfigManager.SetValueInt(this, "lastupdatecityindex", 0);
    	}
		else {
            //不是第一次使用，加载
            
        	SysConfig.lLastUpdateOKTime = ConfigManager.GetValueLong(this, "lastupdateoktime");
        	
        	SysConfig.bLastUpdateOK = ConfigManager.GetValueBoolean(this, "lastupdateok");
        	
        	SysConfig.iLastUpdateCityIndex = ConfigManager.GetValueInt(this, "lastupdatecityindex");

        	SysConfig.strShowTable = ConfigManager.GetValueString(this, "showtable");
        	SysConfig.strFreshTable = ConfigManager.GetValueString(this, "freshtable");
        	
            // A finished run should already have cleared the index; if a nonzero index is left, it
            // is reset so the next run starts at the first city.
            if (SysConfig.bLastUpdateOK && (SysConfig.iLastUpdateCityIndex != 0)) {
            	SysConfig.iLastUpdateCityIndex = 0;
            	ConfigManager.SetValueInt(this, "lastupdatecityindex", 0);
            }
        }
		
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: SysConfig must exist before initConfigure, and the database must be
        // prepared before initCityHash and initView query it. initView already runs the first
        // query against the show table named in SysConfig.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        SysConfig = new SysConfigure();
        initConfigure();
        //链接sqlite数据库
        initDataBase();
        //初始化城市信息hash表
        initCityHash();
        //初始化
        initView();
        //获取数据更新时间
        getLastUpdateTime();
        // Uses lLastUpdateOKTime, which initConfigure has just loaded.
        SetUpdateTime();

        //优惠券后台数据更新查询与获取线程
        new Thread(GetCouponThread).start();  

    	// If this lookup has not finished by the first click, CheckUpdate sees null versions and
    	// starts another lookup.
    	new Thread(GetNewVersionThread).start();
        
    }

    /**
     * Wires the list, its footer and the buttons; the footer is added before setListAdapter
     * because a ListView takes footers only before its adapter on older platforms.
     */
    private void initView() {
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = loadMoreView.findViewById(R.id.loadMoreButton);

		listView = getListView();
		listView.addFooterView(loadMoreView);
		
		// Creates the adapter and already fills it with the first page of the unfiltered show
		// table.
		initAdapter();
		setListAdapter(adapter);
		
		listView.setOnScrollListener(this);
		
        inputCity = findViewById(R.id.inputcity); 
        inputKeyword = findViewById(R.id.inputkeyword);
        inputWithoutKeyword = findViewById(R.id.inputwithoutkeywork);
        inputNum = findViewById(R.id.inputNum);
        searchButton = findViewById(R.id.button3);
        searchButton.setOnClickListener(this);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        aboutButton = findViewById(R.id.about);
        aboutButton.setOnClickListener(this);
        uppageButton = findViewById(R.id.uppage);
        uppageButton.setOnClickListener(this);
        downpageButton = findViewById(R.id.downpage);
        downpageButton.setOnClickListener(this);
        notZeroCouponCheckBox = findViewById(R.id.notzerocouponcheckbox);
        uniqueCheckBox = findViewById(R.id.unique);
        couponImg = findViewById(R.id.coupon_icon);
        

    }

    @Override
    public void onClick(View v) {
    	// Every click checks for an update first, and an open update dialog stops the click's own
    	// action.
    	if (CheckUpdate()) return;

    	switch (v.getId()) {
    	case R.id.refresh:
            // Refresh reads the same filter fields as search and keeps them for later paging.
            strFilterCity = inputCity.getText().toString().trim();
            strFilterKeyword = inputKeyword.getText().toString().trim();
            strFilterWithoutKeyword = inputWithoutKeyword.getText().toString().trim();
            if (notZeroCouponCheckBox.isChecked()) {
            	bFilterNotZero = true;
            }
            else {
            	bFilterNotZero = false;
            	
            }
            if (uniqueCheckBox.isChecked()) {
            	bUnique = true;
            }
            else {
            	bUnique = false;
            }

        	String strInputNum = inputNum.getText().toString().trim();
        	
        	try {
        		if (strInputNum != null && strInputNum.length() > 0) {
        			iShowNum = Integer.parseInt(strInputNum);
        		}
        		else {
        			iShowNum = 10;
        		}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				iShowNum = 10;
			}
        	// 每页条数必须为正数，否则分页计算会除以零
        	if (iShowNum <= 0) {
        		iShowNum = 10;
        	}
        	
            // A refresh needs a city name; without one it shows a prompt and makes no network
            // request.
            if (strFilterCity.length() <= 0) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle("提示：");
        		String string = String.format("请指定需要刷新的城市名称。");
        		builder.setMessage(string);
        		builder.setCancelable(true);
        		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        			}
        		});
        		AlertDialog alert = builder.create();
        		alert.show();
				break;
            	
            }

            // Network calls cannot run on the main thread, so the refresh runs on its own thread.
            // loadData runs back on the UI thread once all pages are stored, so it sees them.
            Thread t = new Thread(new Runnable() {
            	@Override
            	public void run() {
            		// OnRefresh runs synchronously on this worker thread, so loadData is posted
            		// only after every page has been written.
            		OnRefresh.run();
            		runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
            				loadData(LOAD_SEARCH);
            			}
            		});
            	}
            });
            t.start();
            
    		break;
    		
    	// Search only rereads the filters and queries the local cache; it makes no network
    	// request.
    	case R.id.button3:
			strFilterCity = inputCity.getText().toString().trim();
			strFilterKeyword = inputKeyword.getText().toString().trim();
            strFilterWithoutKeyword = inputWithoutKeyword.getText().toString().trim();
            if (notZeroCouponCheckBox.isChecked()) {
            	bFilterNotZero = true;
            }
            else {
            	bFilterNotZero = false;
            	
            }

            if (uniqueCheckBox.isChecked()) {
            	bUnique = true;
            }
            else {
            	bUnique = false;
            }

        	String strNum = inputNum.getText().toString().trim();
        	
        	try {
        		if (strNum != null && strNum.length() > 0) {
        			iShowNum = Integer.parseInt(strNum);
        		}
        		else {
        			iShowNum = 10;
        		}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				iShowNum = 10;
			}
        	// 每页条数必须为正数，否则分页计算会除以零
        	if (iShowNum <= 0) {
        		iShowNum = 10;
        	}
        	
        	// Starts again at the first page with the new filters.
        	loadData(LOAD_SEARCH);
    		break;
    		
    	// Paging reuses the filters stored by the last search or refresh, because the input fields
    	// are read only in those two branches.
    	case R.id.uppage:
        	loadData(LOAD_UPPAGE);
    		break;
    		
    	case R.id.downpage:
        	loadData(LOAD_DOWNPAGE);
    		break;
    		
    	// Builds the about dialog from a version line, the data time, a download note and the help
    	// text.
    	case R.id.about: {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	CVersionCtrl ver = new CVersionCtrl();
        	
        	String strVer = ver.GetCurVersion(getApplicationContext());
        	
        	String string;
        	if (strVer != null) {
        		string = getString(R.string.app_name) + "版本：" + strVer;
        	}
        	else {
        		// Falls back to fixed version text when the current version cannot be read.
        		string = getString(R.string.app_name) + "版本V1.23";        		
        	}
        	LayoutInflater Localinflater = LayoutInflater.from(this);
        	View Layoutview = Localinflater.inflate(R.layout.abouttitle, null);
        	TextView tview = Layoutview.findViewById(R.id.aboutversion);
        	
        	tview.setText(string);
        	
        	builder.setCustomTitle(Layoutview);
        	
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	String strString;
        	// 0 means no full download has completed yet.
        	if (SysConfig.lLastUpdateOKTime != 0) {
            	strString = sdf.format(SysConfig.lLastUpdateOKTime);
        	}
        	else {
        		strString = "首次运行,正在获取数据。";
        	}
        	
        	strString = "当前数据更新时间：" + strString + "\r\n";
        	// While the background download runs, names the city it is working on.
        	if (bGettingCoupons) {
        		String str = strGettingCity;
            	strString = strString + str + "数据刷新中。。。。。。\r\n";
        	}
        	
    		string = strString + 
		     	 "\r\n" + "城市：想要查看的城市名称。仅显示第一个模糊匹配到的城市。" + "\r\n" +
    			 "\r\n" + "关键词：仅显示包含输入的关键词的优惠券。" + "\r\n" +
    			 "条数：每页显示的优惠券数量。" + "\r\n" +
    			 "\r\n" + "数量非零：显示剩余数量非零的优惠券。" + "\r\n" +
    			 "按券排重：同一个优惠券仅显示第一个城市。" + "\r\n" +
    			 
    			 "\r\n" + "查询：显示满足输入条件的所有优惠券信息。" +
    					  "信息为预先缓存的数据，默认每天都会更新一次数据。" + "\r\n" + 
    			 "\r\n" + "刷新：立即重新获取最新的优惠券信息。" +
    					  "仅支持单一城市的刷新。" + "\r\n" +
    			 
                "\r\n" + "Copyright @2021 by Example Author." + "\r\n" +
                "Email:author@mail.example." + "\r\n"
                ;
                    	       
    		builder.setCancelable(true);
    		 
    		View Layoutview1 = Localinflater.inflate(R.layout.about, null);
    		
    		TextView tv = Layoutview1.findViewById(R.id.yinsi);
    		String link1 = "https://docs.example/privacy";
    		// The link is built as HTML so that the TextView shows it as a clickable anchor.
    		tv.setText(Html.fromHtml("<a href=\"" + link1 + "\">隐私政策</a>"));
    		tv.setMovementMethod(LinkMovementMethod.getInstance());//一定要设置setMovementMethod方法，否则不能点击
    		tv.setGravity(Gravity.LEFT);
    		tv.setPadding(24, 2, 0, 0);
    		tv.setTextSize(16);
    		tv.setTextColor(Color.BLACK);
		    	 	
    		TextView textView = Layoutview1.findViewById(R.id.about);
    		textView.setText(string);
    		textView.setPadding(24, 12, 0, 0);
    		textView.setTextSize(16);

    		builder.setView(Layoutview1);
    		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    		break;
    		
    		}
    	 
	    } // end of switch
    	
    }
    /**
     * Refreshes one city straight into the show table, so the results are visible without waiting
     * for a table swap. The city is the first entry of CityNameMap whose name contains the input,
     * and HashMap order decides which entry that is. With no match it returns without fetching
     * anything.
     */
    Runnable OnRefresh = new  Runnable(){  
        @Override  
        public void run() {
    		String strCityName = strFilterCity;
    		String strCityCd = getCityCdContaining(strCityName);
    		if (strCityCd == null) {
    			return;
    		}

            bRefresh = true;
            
            int iPage = 0;
            boolean bContinue = false;
            try {
                // Its own client with 3 s limits, so a refresh started from the UI fails fast.
                OkHttpClient newclient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .callTimeout(3, TimeUnit.SECONDS)
                        .pingInterval(2, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.SECONDS)
                        .writeTimeout(3, TimeUnit.SECONDS)
                        .build();

				// Pages 0, 1, 2 and so on are requested until a page fails or brings fewer than
				// NUM_PER_PAGE entries; replies of 30, 30 and 7 entries mean three requests.
				do {                        			
					JSONArray tmpArray;
					
					tmpArray = getHttpsCoupons(strCityCd, iPage, newclient);
					if (tmpArray == null) {
						bContinue = false;
					}
					else {
						// The database is opened and closed around each page, so nothing is held
						// open during the next network request.
						SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
								DBManager.DB_PATH_NAME, null);
						parseCouponsShowTable(tmpArray, mdb, strCityCd);
						mdb.close();
						if (tmpArray.length() >= NUM_PER_PAGE) {
							bContinue = true;
						}
						else {
							bContinue = false;
						}
						iPage++;
					}
					
				} while(bContinue);
			} catch (SQLException e) {
				Log.e("RefreshCityCoupon", e.getMessage());
    			e.printStackTrace();
			} catch (Exception e) {
				Log.e("RefreshCityCoupon", e.getMessage());
    			e.printStackTrace();
			}
            
            bRefresh = false;
        }  
	}; 
	
	/**
	 * Background download of every city into the fresh table. The run ends with a table swap.
	 */
	Runnable GetCouponThread = new Runnable() {
		@Override
		public void run() {

            //判断是否更新成功，如果更新成功，判断是否是当天更新的，是当天更新的直接退出
            if (SysConfig.bLastUpdateOK) {
            	long lNowTime = 0;
            	
            	//获取当前时间
            	lNowTime = System.currentTimeMillis();
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            	String strNowTime = sdf.format(lNowTime);
            	String strUpdateTime = sdf.format(SysConfig.lLastUpdateOKTime);
            	
            	if (strNowTime.compareTo(strUpdateTime) == 0) {
            		return;
            	}
            }
            // After a completed run, the fresh table still holds older data and is emptied. After
            // an interrupted run the flag is false, the rows are kept and the run resumes.
            if (SysConfig.IsFresh()) {
        		clearFreshCoupons();
            }
          
        	ArrayList<String> citylist = getAllCity();
        	// Without any city codes there is nothing to fetch, so the flags are left unchanged.
        	if (citylist == null || citylist.isEmpty()) {
        		return;
        	}
        	int iSize = citylist.size();
        	
        	//循环更新所有优惠券信息
        	int iIndex = 0;
        	
        	// Resumes at the city where the last run stopped; 0 after a completed run.
        	iIndex = SysConfig.iLastUpdateCityIndex;
        
            try {
            	bGettingCoupons = true;
                // Cleared for the whole run, so a run cut off midway is treated as unfinished on
                // the next start.
                setLastUpdateOK(false);
                
                for (; iIndex < iSize; iIndex++) {                        			
                	int iPage = 0;
                	boolean bContinue = false;
                	String cityCd = citylist.get(iIndex);
                	// Name shown in the "please wait" dialog and in the about text.
                	strGettingCity = CityMap.get(cityCd);
                	
                	do {
                		JSONArray tmpArray;
						tmpArray = getHttpsCoupons(cityCd, iPage, client);
						// A failed page (null after the 5 s wait in getHttpsCoupons) ends this
						// city and moves to the next one.
						if (tmpArray == null) {
                			bContinue = false;
                		}
                		else {
                			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
                    				DBManager.DB_PATH_NAME, null);
                			parseCoupons(tmpArray, mdb, cityCd);
                			mdb.close();
                			if (tmpArray.length() >= NUM_PER_PAGE) {
                				bContinue = true;
                			}
                			else {
                				bContinue = false;
                			}
                			iPage++;
                		}
						// Saved after each page, so a resume starts this city again from page 0;
						// rows already written are replaced on conflict.
						setLastUpdateCityIndex(iIndex);
                		try {
                			// 200 ms pause between requests.
                			Thread.sleep(200);
                		} catch (InterruptedException e) {
                			Log.e("sleep",e.getMessage());
                		}
						
                	} while(bContinue);

                }
                
                // Order matters: the success flag also resets the resume index, then the time is
                // stored, then the tables swap. The list shows the new data only at its next
                // query.
                setLastUpdateOK(true);
                setLastUpdateOKTime();

                ChangeCouponTable();
            	bGettingCoupons = false;

             } catch (SQLException e) {
				// After a failure the flag and the index stay as they were, so the next start
				// resumes this run.
				Log.e("GetCouponThread", e.getMessage());
    			e.printStackTrace();
            	bGettingCoupons = false;
             } catch (Exception e) {
				Log.e("GetCouponThread", e.getMessage());
    			e.printStackTrace();
            	bGettingCoupons = false;
             }

		}

        }; // end of GetCouponThread
    

	/**
	 * Returns the cached value when it is nonzero; otherwise reads LastUpdateTime from the first
	 * Config row and caches it. The value stays 0 when the table is empty or the query fails.
	 */
	private long getLastUpdateTime () {
    	if (lLastUpdateTime != 0) {
    		return lLastUpdateTime;
    	}
		try {
			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
					DBManager.DB_PATH_NAME, null);
	    	Cursor cursor = mdb.rawQuery("select LastUpdateTime from Config", null);
		    if (cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    	int itmp = cursor.getColumnIndex("LastUpdateTime");
		    	if (itmp >= 0) {
		    		lLastUpdateTime = cursor.getLong(itmp);
		    	}
		    	
		    }
		    
		    cursor.close();
			mdb.close();
		} catch (SQLException e) {
			Log.e("updatetime", e.getMessage());
		}
		
    	return lLastUpdateTime;
    	
    }
    
    /**
     * Replaces the Config contents with a single row holding the current time, and caches that
     * time.
     */
    private void updateTime() {
		try {
			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
					DBManager.DB_PATH_NAME, null);
			
			mdb.execSQL("delete from Config");
	    	ContentValues cv = new ContentValues();
	    	lLastUpdateTime = System.currentTimeMillis();
	    	cv.put("LastUpdateTime", lLastUpdateTime);
	    	mdb.insert("Config", null, cv);
	    	
			mdb.close();
		} catch (SQLException e) {
			Log.e("updatetime", e.getMessage());
		}
    }
    
    /**
     * Loads both city maps from CityInfo, but only while CityMap is empty, so calling it again
     * does not reload them.
     */
    private void initCityHash() {
    	try {
			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
			        		DBManager.DB_PATH_NAME, null);
	
			if (CityMap.size() <= 0) {
		    	Cursor cursor =
		        		mdb.rawQuery("select divisionCd,divisionCNNm from CityInfo", null);
		        
		        if (cursor.getCount() > 0) {
		        	cursor.moveToFirst();
		        	do {
	        			int itmp1;
	        			String strCityCd;
	        			String strCityName;
	        		
	    	        	itmp1 = cursor.getColumnIndex("divisionCd");
	    	        	strCityCd = cursor.getString(itmp1);
	    	    				
	    	        	itmp1 = cursor.getColumnIndex("divisionCNNm");
	    	        	strCityName = cursor.getString(itmp1);
	    	        	
	    	        	CityMap.put(strCityCd, strCityName);
	    	        	CityNameMap.put(strCityName, strCityCd);
	    	        	
	    	        } while(cursor.moveToNext());        		
		        }
	            cursor.close();
			}
            mdb.close();
    		} catch (SQLException e) {
    			Log.e("initCityHash", e.getMessage());
    		}
    	
    }
    
    /**
     * Fills the maps on demand; loadData calls this once for every row it reads.
     */
    private String getCityName(String strCityCd) {
    	if (CityMap.size() <= 0) {
    		initCityHash();
    	}
    	
    	return CityMap.get(strCityCd);
    }
    
    /**
     * Exact-name lookup; returns null when no city has exactly this name.
     */
    private String getCityCd(String strCityName) {
    	if (CityMap.size() <= 0) {
    		initCityHash();
    	}
    	
    	return CityNameMap.get(strCityName);
    }
    
	/**
	 * Starts with an empty item list; loadData then clears the adapter and adds the first page.
	 */
	private void initAdapter() {
    	ArrayList<CouponInfo> items = new ArrayList<CouponInfo>();
		adapter = new ListViewAdapter(this, items);

		loadData(LOAD_SEARCH);
	}

	/**
	 * Keeps the index of the last visible row; the footer counts as a row.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	/**
	 * 滚动状态改变时调用
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引   
		int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项 
	     
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {  
            //如果是自动加载,可以在这里放置异步加载数据的代码  
	          
			Log.i("LOADMORE", "loading...");  
	    }    
		
	}
    
    /**
     * Appends every matching row through loadData(), then scrolls back to the first row that was
     * visible: with last visible index 14 and 10 rows visible, the selection is 5.
     */
    public void loadMore(View view) {
		loadMoreButton.setText("loading...");  
		loadData();
		adapter.notifyDataSetChanged();
		
		//should also set selection
		if (visibleLastIndex > 0) {
			listView.setSelection(visibleLastIndex - visibleItemCount + 1);
		}
		
		loadMoreButton.setText("load more");				
    }
    
    /**
     * 加载过滤数据
     */
    private void loadFilterData () {
    	// Empties the adapter first, so loadMore shows only the rows of the current filters.
    	adapter.delAll();
    	
        loadMore(listView);
    	
    }
    
    /**
     * 载入数据
     */
    private void loadData() {
    	if (bGettingCoupons) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("提示：");
    		String string = "正在获取" + strGettingCity + "的优惠信息，请稍候。";
    		builder.setMessage(string);
    		builder.setCancelable(true);
    		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    	
		ArrayList<CouponInfo> itemList = new ArrayList<CouponInfo>();
		ArrayList<String> argList = new ArrayList<String>();
		
		adapter.getCount();
	    
		try {
			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
					DBManager.DB_PATH_NAME, null);
			String whereStr = new String();
			
			if (strFilterCity.length() > 0) {
				String strCityName = strFilterCity;

				if (!strCityName.endsWith("市")) {
					strCityName = strCityName + "市";
				}
				
				String strCityCd = getCityCd(strCityName);
				
                // The city code is written into the SQL text, while keyword values are bound below
                // as parameters.
                whereStr = " where divisionCd like \"%" + strCityCd + "%\"";
			}
				
			if (strFilterKeyword.length() > 0) {
				String string;

				String sKeyWord = strFilterKeyword;
				
				string = " (couponNm like ? or couponScene like ?)";
				// Each keyword adds two bound values for its two placeholders, so argList order
				// must follow the placeholder order: include keyword first, then exclude keyword.
				argList.add("%" + sKeyWord + "%");
				argList.add("%" + sKeyWord + "%");
				
				if(whereStr.length() > 0) {
					whereStr = whereStr + " and";
				}
				else {
					whereStr = " where ";									
				}
				
				
				whereStr = whereStr + string;
				
			}
			
			if (strFilterWithoutKeyword.length() > 0) {
				String string;

				String sKeyWord = strFilterWithoutKeyword;
				
				string = " not (couponNm like ? or couponScene like ?)";
				argList.add("%" + sKeyWord + "%");
				argList.add("%" + sKeyWord + "%");
				
				if(whereStr.length() > 0) {
					whereStr = whereStr + " and";
				}
				else {
					whereStr = " where ";									
				}
				
				
				whereStr = whereStr + string;
				
			}

			if (bFilterNotZero == true) {
				String string;
				
				// Drops rows whose quota text matches any of four patterns; loadData(int) uses
				// only the first two.
				string = " not (couponQuota like \"%已抢完%\" or couponQuota like \"%不可用%\" or couponQuota like \"%结束%\" or couponQuota like \"%剩余0%\")  ";
				
				if(whereStr.length() > 0) {
					whereStr = whereStr + " and";
					whereStr = whereStr + string;
				}
				else {
					whereStr = " where " + string;									
				}
	
			}
			
			if (bUnique == true) {
				// Added after the WHERE conditions, so only one row per couponId is returned;
				// SQLite picks which of the grouped rows supplies the other columns.
				whereStr = whereStr + " group by couponId ";				
			}

			String resultStr = null;
	        if (whereStr.length() > 0) {
		        resultStr = "select couponId,divisionCd,couponNm,couponQuota,updTs,couponValidTime,couponScene,couponThumbnail from " +
		        SysConfig.strShowTable + whereStr;
	        }
	        else {
		        resultStr = "select couponId,divisionCd,couponNm,couponQuota,updTs,couponValidTime,couponScene,couponThumbnail from " +
		        		SysConfig.strShowTable;
	        	
	        }
	        Cursor cursor =
	        		mdb.rawQuery(resultStr, argList.toArray(new String[0]));
	        int iRecordTotal = cursor.getCount();
            
	        // Rounds up with a minimum of 1: 25 rows at 10 per page gives 2, then 20 < 25 makes it
	        // 3, and 0 rows gives 1.
	        totalPage = iRecordTotal/iShowNum;
	        if (totalPage == 0 || totalPage * iShowNum < iRecordTotal) {
	        	totalPage++;
	        }

	        if (iRecordTotal > 0) {
	        	cursor.moveToFirst();
	            do {
	            	CouponInfo item = new CouponInfo();
	            	
	            	int itmp1;
	            	
	            	itmp1 = cursor.getColumnIndex("couponId");
	        		item.strCouponID = cursor.getString(itmp1);
	    	        		
	            	itmp1 = cursor.getColumnIndex("divisionCd");
	            	item.strCityCd = cursor.getString(itmp1);
	            	item.strCityName = getCityName(item.strCityCd);
	    				
	            	itmp1 = cursor.getColumnIndex("couponNm");
	            	item.couponNm = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponQuota");
	            	item.couponQuota = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("updTs");
	            	item.updTs = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponValidTime");
	            	item.couponValidTime = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponScene");
	            	item.couponScene = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponThumbnail");
	            	item.couponThumbnail = cursor.getString(itmp1);
	            	
	            	itemList.add(item);
	            } while(cursor.moveToNext());
	            
	            adapter.addItems(itemList);
	        }
            cursor.close();
		    mdb.close();
		} catch (SQLException e) {
			Log.e("clearCoupons", e.getMessage());
		}
    }
    
    /**
     * 载入数据
     */
    private void loadData(int pageNum) {
    	// Shows one page of the show table under the current filters. It touches views, so it must
    	// run on the UI thread, which is why the refresh thread posts it.
    	adapter.delAll();
    	
    	if (pageNum == LOAD_SEARCH) {
        	currentPage = 0;
    	}

		ArrayList<CouponInfo> itemList = new ArrayList<CouponInfo>();
		ArrayList<String> argList = new ArrayList<String>();
		adapter.getCount();
	    
		try {
			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
					DBManager.DB_PATH_NAME, null);
			String whereStr = new String();
			
			if (strFilterCity.length() > 0) {
		                String strCityName = strFilterCity;
				// getCityCdContaining matches substrings. With no match the city filter is dropped and
				// coupons from all cities are listed.
				String strCityCd = getCityCdContaining(strCityName);
				if (strCityCd != null) {
	                		whereStr = " where divisionCd like \"%" + strCityCd + "%\"";
				}
			}
				
			if (strFilterKeyword.length() > 0) {
				String string;

				String sKeyWord = strFilterKeyword;
				
				string = " (couponNm like ? or couponScene like ?)";
				argList.add("%" + sKeyWord + "%");
				argList.add("%" + sKeyWord + "%");
				
				if(whereStr.length() > 0) {
					whereStr = whereStr + " and";
				}
				else {
					whereStr = " where ";									
				}
				
				
				whereStr = whereStr + string;
				
			}
			
			if (strFilterWithoutKeyword.length() > 0) {
				String string;

				String sKeyWord = strFilterWithoutKeyword;
				
				string = " not (couponNm like ? or couponScene like ?)";
				argList.add("%" + sKeyWord + "%");
				argList.add("%" + sKeyWord + "%");
				
				if(whereStr.length() > 0) {
					whereStr = whereStr + " and";
					whereStr = whereStr + string;
				}
				else {
					whereStr = " where " + string;									
				}
			}

			// Only the first two quota patterns are excluded here.
			if (bFilterNotZero == true) {
				String string;
				
				string = " not (couponQuota like \"%已抢完%\" or couponQuota like \"%不可用%\")  ";
				
				if(whereStr.length() > 0) {
					whereStr = whereStr + " and";
					whereStr = whereStr + string;
				}
				else {
					whereStr = " where " + string;									
				}
	
			}
			
			if (bUnique == true) {
				whereStr = whereStr + " group by couponId ";				
			}

			String resultStr = null;
	        if (whereStr.length() > 0) {
		        resultStr = "select couponId,divisionCd,couponNm,couponQuota,updTs,couponValidTime,couponScene,couponThumbnail from " +
		        SysConfig.strShowTable + whereStr;
	        }
	        else {
		        resultStr = "select couponId,divisionCd,couponNm,couponQuota,updTs,couponValidTime,couponScene,couponThumbnail from " +
		        		SysConfig.strShowTable;
	        	
	        }
	        Cursor cursor =
	        		mdb.rawQuery(resultStr, argList.toArray(new String[0]));
	        int iRecordTotal = cursor.getCount();
            
	        if (iRecordTotal > 0) {
		        // Same round-up as in loadData(): 25 rows at 10 per page gives 3 pages.
		        totalPage = iRecordTotal/iShowNum;
		        if (totalPage == 0 || totalPage * iShowNum < iRecordTotal) {
		        	totalPage++;
		        }
		        
		        // Clamping keeps the page between 0 and totalPage - 1: on page index 2 of 3,
		        // another DOWNPAGE gives 3 and is clamped back to 2.
		        currentPage = currentPage + pageNum;
		        if (currentPage < 0) {
		        	currentPage = 0;
		        }
		        if (currentPage >= totalPage) {
		        	currentPage = totalPage -1;
		        }
		        // Because the page is clamped below totalPage, this start position is always below
		        // the row count: page index 2 of 25 rows starts at 20 and reads 5 rows.
		        cursor.moveToPosition(currentPage * iShowNum);
		        int icurNum = 0;
		        do {
	            	CouponInfo item = new CouponInfo();
	            	
	            	int itmp1;
	            	
	            	itmp1 = cursor.getColumnIndex("couponId");
	        		item.strCouponID = cursor.getString(itmp1);
	    	        		
	            	itmp1 = cursor.getColumnIndex("divisionCd");
	            	item.strCityCd = cursor.getString(itmp1);
	            	item.strCityName = getCityName(item.strCityCd);
	    				
	            	itmp1 = cursor.getColumnIndex("couponNm");
	            	item.couponNm = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponQuota");
	            	item.couponQuota = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("updTs");
	            	item.updTs = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponValidTime");
	            	item.couponValidTime = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponScene");
	            	item.couponScene = cursor.getString(itmp1);
	            	
	            	itmp1 = cursor.getColumnIndex("couponThumbnail");
	            	item.couponThumbnail = cursor.getString(itmp1);
	            	
	            	itemList.add(item);
	               	
	               	icurNum ++;
	            	// Stops after iShowNum rows; otherwise the cursor's end stops the loop.
	            	if (icurNum >= iShowNum) {
	            		break;
	            	}

	            } while(cursor.moveToNext());
	            
	            adapter.addItems(itemList);
			    adapter.notifyDataSetChanged();
			    listView.setSelection(0);
                
	            pageNumText = findViewById(R.id.currentpage);
	            // Displayed one-based, e.g. " 第 3 页/总 3 页 ".
	            String string = String.format(" 第 %d 页/总 %d 页 ", currentPage + 1, totalPage);
	            pageNumText.setText(string);
	        }
            else {
		        adapter.notifyDataSetChanged();
		        listView.setSelection(0);
		        pageNumText = findViewById(R.id.currentpage);
		        String string = String.format(" 第 %d 页/总 %d 页 ", 1, 1);
		        pageNumText.setText(string);
	        	        	
	        }
                   
            cursor.close();
		    mdb.close();
		} catch (SQLException e) {
			Log.e("clearCoupons", e.getMessage());
		}
    }
    
    /**
     * Deletes every row of the current fresh table, then vacuums to shrink the database file.
     */
    private void clearFreshCoupons() {
		try {
			SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(
					DBManager.DB_PATH_NAME, null);
			StringBuffer resultStr = new StringBuffer();
	        resultStr.append("delete from ");
	        resultStr.append(SysConfig.strFreshTable);	
	        mdb.execSQL(resultStr.toString());
	        mdb.execSQL("vacuum");
	        
	        mdb.close();
		} catch (SQLException e) {
			Log.e("clearCoupons", e.getMessage());
		}
    	
    }
    
    /**
     * Returns the code of the first city whose name contains the input, in HashMap iteration
     * order, so with several matches the result is not fixed. The callers pass only non-empty
     * input.
     */
    private String getCityCdContaining(String strCityName) {	
        for (Map.Entry<String, String> entry : CityNameMap.entrySet()) {
        	String strName = entry.getKey();
        	String strCode = entry.getValue();        	
        	if (strName.contains(strCityName)) {
        		return strCode;
        	}
        }
        
        return null;
    }
    
	/**
	 * Lets DBManager prepare the database at DB_PATH_NAME before any static open of that path in
	 * this class.
	 */
	private void initDataBase() {     
    	DBManager dbManager = new DBManager(this);
		dbManager.openDatabase();
		dbManager.closeDatabase();
	}
	
	/**
	 * Copies the coupon's JSON fields into columns, with divisionCd taken from the argument. A
	 * missing key throws, which ends the copying, and the fields gathered so far are still
	 * written. The row goes into the show table, replacing any row that breaks a table constraint.
	 */
	public void insertCouponShowTable(JSONObject object, SQLiteDatabase mdb, String strCityCd) {
		ContentValues cv = new ContentValues();
		
		try {
			String strValue;
			
			cv.put("divisionCd", strCityCd);
			strValue = object.getString("couponId");
			if (strValue != null) {
				cv.put("couponId", strValue);
			}
			strValue = object.getString("couponNm");
			if (strValue != null) {
				cv.put("couponNm", strValue);
			}
			cv.put("couponType", object.getInt("couponType"));
			strValue = object.getString("couponThumbnail");
			if (strValue != null) {
				cv.put("couponThumbnail", strValue);
			}
			strValue = object.getString("couponQuota");
			if (strValue != null) {
				cv.put("couponQuota", strValue);
			}
			strValue = object.getString("brandNms");
			if (strValue != null) {
				cv.put("brandNms", strValue);
			}
			strValue = object.getString("productNms");
			if (strValue != null) {
				cv.put("productNms", strValue);
			}
			cv.put("couponQuotaLow", object.getInt("couponQuotaLow"));
			cv.put("couponQuotaUseOut", object.getInt("couponQuotaUseOut"));
			strValue = object.getString("couponValidTime");
			if (strValue != null) {
				cv.put("couponValidTime", strValue);
			}
			strValue = object.getString("updTs");
			if (strValue != null) {
				cv.put("updTs", strValue);
			}
			strValue = object.getString("couponScene");
			if (strValue != null) {
				cv.put("couponScene", strValue);
			}
			strValue = object.getString("launchBankNm");
			if (strValue != null) {
				cv.put("launchBankNm", strValue);
			}
			strValue = object.getString("couponQuotaPercent");
			cv.put("couponQuotaPercent", strValue);
		} catch (JSONException e) {
			Log.e("couponjson", e.getMessage());
		}
	          
		mdb.insertWithOnConflict(SysConfig.strShowTable, null, cv, SQLiteDatabase.CONFLICT_REPLACE);   	
	}
	
	/**
	 * Same field mapping as insertCouponShowTable, but writes into the fresh table used by the
	 * background download.
	 */
	public void insertCoupon(JSONObject object, SQLiteDatabase mdb, String strCityCd) {
		ContentValues cv = new ContentValues();
		
		try {
			String strValue;
			
			cv.put("divisionCd", strCityCd);
			strValue = object.getString("couponId");
			if (strValue != null) {
				cv.put("couponId", strValue);
			}
			strValue = object.getString("couponNm");
			if (strValue != null) {
				cv.put("couponNm", strValue);
			}
			cv.put("couponType", object.getInt("couponType"));
			strValue = object.getString("couponThumbnail");
			if (strValue != null) {
				cv.put("couponThumbnail", strValue);
			}
			strValue = object.getString("couponQuota");
			if (strValue != null) {
				cv.put("couponQuota", strValue);
			}
			strValue = object.getString("brandNms");
			if (strValue != null) {
				cv.put("brandNms", strValue);
			}
			strValue = object.getString("productNms");
			if (strValue != null) {
				cv.put("productNms", strValue);
			}
			cv.put("couponQuotaLow", object.getInt("couponQuotaLow"));
			cv.put("couponQuotaUseOut", object.getInt("couponQuotaUseOut"));
			strValue = object.getString("couponValidTime");
			if (strValue != null) {
				cv.put("couponValidTime", strValue);
			}
			strValue = object.getString("updTs");
			if (strValue != null) {
				cv.put("updTs", strValue);
			}
			strValue = object.getString("couponScene");
			if (strValue != null) {
				cv.put("couponScene", strValue);
			}
			strValue = object.getString("launchBankNm");
			if (strValue != null) {
				cv.put("launchBankNm", strValue);
			}
			strValue = object.getString("couponQuotaPercent");
			cv.put("couponQuotaPercent", strValue);
		} catch (JSONException e) {
			Log.e("couponjson", e.getMessage());
		}
	          
		mdb.insertWithOnConflict(SysConfig.strFreshTable, null, cv, SQLiteDatabase.CONFLICT_REPLACE);   	
	}
	
    /**
     * Builds the request URL: pageSize, fixed longitude and latitude, isLocal=0, cityCd, and a
     * page parameter only when Num is above 0. Page 0 therefore sends no page parameter, which
     * leaves the first page to the server's default.
     */
    public String buildUrl (String cityCd, int Num) {
		StringBuilder builder = new StringBuilder();
		//https://content.95516.com/koala-pre/koala/product/coupon/offline?
		builder.append("https://");
		builder.append(UN_HOST);
		builder.append(UN_URI);
		
		String str = builder.toString();
		String tmpstr;
		String page;
		
		tmpstr = str + "pageSize=";
		page = String.valueOf(NUM_PER_PAGE);
		str = tmpstr + page;
		tmpstr = str + "&userLon=128.17767";
		str = tmpstr + "&userLat=24.488016&isLocal=0";
		tmpstr = str + "&cityCd=";
		str = tmpstr + cityCd;
    	
		if (Num > 0) {
			page = String.valueOf(Num);
			tmpstr = str + "&page=";
			str = tmpstr + page;
		}
		
		return str;
		
	}
    
	/**
	 * Returns every city code in CityInfo, or null when the table is empty; GetCouponThread treats
	 * null and empty the same way.
	 */
	public ArrayList<String> getAllCity() {
		ArrayList<String> ret = null;

		SQLiteDatabase mdb = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH_NAME, null);
		String resultStr ="select divisionCd from CityInfo";
		Cursor cursor = mdb.rawQuery(resultStr, null);
		int i = cursor.getCount();
        
		if (i > 0) {
			ret = new ArrayList<String>(i);
			cursor.moveToFirst();
            do {
            	String strValue;
            	int itmp1;
            	itmp1 = cursor.getColumnIndex("divisionCd");
            	strValue = cursor.getString(itmp1);
            	ret.add(strValue);
            } while(cursor.moveToNext());
            
            cursor.close();
            mdb.close();
        }
		else {
	        cursor.close();
	        mdb.close();
	        ret = null;
		}
		
		return ret;
		
	}
	
	/**
	 * Writes each element into the show table; an element that is not an object is logged and
	 * skipped, and the rest go on.
	 */
	public void parseCouponsShowTable(JSONArray array, SQLiteDatabase mdb, String strCityCd) {

		int N = array.length();

		for (int i = 0; i < N; i++) {
			// Parsing json object response
			// response will be a json object
			try {
				JSONObject object = array.getJSONObject(i);
				insertCouponShowTable(object, mdb, strCityCd);
			} catch (JSONException e) {
				Log.e("json", e.getMessage());
			}

        }
		
	
	}

	/**
	 * Same loop as parseCouponsShowTable, writing into the fresh table.
	 */
	public void parseCoupons(JSONArray array, SQLiteDatabase mdb, String strCityCd) {

		int N = array.length();

		for (int i = 0; i < N; i++) {
			// Parsing json object response
			// response will be a json object
			try {
		        JSONObject object = array.getJSONObject(i);
		        insertCoupon(object, mdb, strCityCd);
			} catch (JSONException e) {
				Log.e("json", e.getMessage());
			}

        }
		
	
	}

	/**
	 * Only walks the array and logs null elements; it writes nothing to the database.
	 */
	public void parseCoupons(JSONArray array, String strCityCd) {

		int N = array.length();

		for (int i = 0; i < N; i++) {
			// Parsing json object response
			// response will be a json object
			try {
		        JSONObject object = array.getJSONObject(i);
		        if (object == null) {
		        	Log.i("parseCoupons", "not find coupon object.");
		        }
			} catch (JSONException e) {
				Log.e("json", e.getMessage());
			}

        }
		
	
	}
	
	/**
	 * Blocking GET for one page of one city. It expects a body whose "params" object holds the
	 * coupon array under "params" and returns that array. On a non-2xx status, an I/O or JSON
	 * error, it waits 5 s on the calling thread and returns null. The callers take null as the end
	 * of that city.
	 */
	public JSONArray getHttpsCoupons (String cityCd, int pages, OkHttpClient mclient) {
    	String strUrl;

    	strUrl = buildUrl(cityCd, pages);
    	
    	// Built from an empty map, so the request carries no extra headers.
    	Headers headers = Headers.of(new HashMap<String, String>());
    	
    	Request request = new Request.Builder()
                .url(strUrl)
                .headers(headers)
                .get()
                .build();
    	
        Response response = null;
        
        try {
			response = mclient.newCall(request).execute();
       
			if (response.isSuccessful()) {
       	    	String bodyStr = response.body().string();		        
			JSONObject jsonObject = new JSONObject(bodyStr);
			JSONObject paramsObject = jsonObject.getJSONObject("params");
			JSONArray jsonArray = paramsObject.getJSONArray("params");

			// isContinue is only logged; the callers decide on paging from the array length.
			String strIsCont = paramsObject.getString("isContinue");
			if (strIsCont != null && strIsCont != "null") {
				Log.e("coupons", "need continue.");
			}
			return jsonArray;
		    
		}
			else {
				response.close();
	            Log.e("https", "request fail.");
			}
		} catch (IOException e) {
            Log.e("https",e.getMessage());
			} catch (JSONException e) {
            Log.e("json",e.getMessage());
			} catch (Exception e) {
            Log.e("gethttps",e.getMessage());
			}
        
        // 请求失败后等待一段时间再返回
        try {
        	// The pause runs on the worker thread that called, which slows each retry loop after a
        	// failure.
        	Thread.sleep(5000);

        } catch (InterruptedException e) {
        	Log.e("sleep",e.getMessage());
        }

        return null;
		
	}

}
