/*
 * Shows one party entry passed in through the launching Intent's extras and lets the user praise
 * it, share it, browse its pictures and see who praised it. onCreate reads the extras, then
 * initView binds the views and initHandler creates the handler that receives network results.
 * initData sets listeners, the ImageLoader, the request list and the WebView, and initDetailView
 * fills the screen from the "jsonObject", "praiseCount", "zanhead" and "typebg" extras. Praise
 * state lives in the hidden isPraise and praiseFlag TextViews plus the ispraise field; each toggle
 * updates the count at once and sends a GetDataTask request. On back, setBackResult reports to the
 * caller whether the count went up, down or stayed the same.
 */
package cn.ralrinex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.fragment.StrategyFragment;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.ShareTools;
import cn.ralrinex.view.RoundAroundImageView;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyDetailActivity extends SwipeBackActivity implements OnClickListener {
     private Bundle bundle;
     /**
      * isPraise holds "0" or "1" for whether the current user has praised, and praiseFlag holds
      * the child index of the user's head in zanListLayout, or "" when it is not shown.
      */
     private TextView title,back,type,titleText,manCount,address,timeText,praise,isPraise,detailBtn,praiseFlag;
     private RoundAroundImageView aimg1,aimg2,aimg3,aimg4,aimg5,aimg6;
     private ImageView aimg;
     private WebView content;
     private RelativeLayout shareLayout,praiseLayout,headLayout,praiseListLayout,imageLayout1,imageLayout2,imageLayout3,imageLayout4,imageLayout5,imageLayout6;
     private ImageLoader imageLoader;
     private LinearLayout zanListLayout;
     private DisplayImageOptions options;
     /**
      * Praise count when the screen opened, parsed from the "praiseCount" extra; setBackResult
      * compares the shown count against it.
      */
     private int firstPraiseCount=0;
     /**
      * Filled from BaseTools.getWindowsHeight in initData and read only there to size the header
      * image.
      */
     private int screenW=0;
     /**
      * Request parameters, reused and cleared on every requestPraise call.
      */
     private ArrayList<BasicNameValuePair> param;
     /**
      * URL, ImageURL and shareTitle are filled in initDetailView and read only by the share click.
      */
     private String URL="";
     private String ImageURL="";
     private String shareTitle="";
     // 0: send a praise request, 1: cancel the praise
     private int ispraise=0;
     /**
      * Created on the main looper in initHandler, so GetDataTask results are handled on the UI
      * thread.
      */
     private Handler handler;
     private ImageView praiseImage;
     @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.strategy_detail_activity);
		this.bundle=getIntent().getExtras();
		this.firstPraiseCount=Integer.parseInt(bundle.getString("praiseCount"));
		initView();
		initHandler();
		initData();
		initDetailView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// JPush is told about resume and pause in matching pairs so it can track this activity's
		// foreground state.
		JPushInterface.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	@Override
	protected void initView() {
	    back=(TextView) findViewById(R.id.back);
	    title=(TextView) findViewById(R.id.title);
	    aimg=(ImageView) findViewById(R.id.a_image);
	    praiseImage=(ImageView) findViewById(R.id.praise_img);
	    type=(TextView) findViewById(R.id.type_text);
	    titleText=(TextView) findViewById(R.id.title_text);
	    manCount=(TextView) findViewById(R.id.manCount);
	    address=(TextView) findViewById(R.id.address_content);
	    timeText=(TextView) findViewById(R.id.time_content);
	    content=(WebView) findViewById(R.id.content);
	    praise=(TextView) findViewById(R.id.praise);
	    isPraise=(TextView) findViewById(R.id.isPraise);
	    detailBtn=(TextView) findViewById(R.id.detail_btn);
	    praiseFlag=(TextView) findViewById(R.id.praise_flag);
	    headLayout=(RelativeLayout) findViewById(R.id.headlayout);
	    shareLayout=(RelativeLayout) findViewById(R.id.share_layout);
	    praiseLayout=(RelativeLayout) findViewById(R.id.praise_layout);
	    praiseListLayout=(RelativeLayout) findViewById(R.id.praise_list_layout);
	    aimg1=(RoundAroundImageView) findViewById(R.id.image1_content);
	    aimg2=(RoundAroundImageView) findViewById(R.id.image2_content);
	    aimg3=(RoundAroundImageView) findViewById(R.id.image3_content);
	    aimg4=(RoundAroundImageView) findViewById(R.id.image4_content);
	    aimg5=(RoundAroundImageView) findViewById(R.id.image5_content);
	    aimg6=(RoundAroundImageView) findViewById(R.id.image6_content);
	    imageLayout1=(RelativeLayout) findViewById(R.id.image1_content_layout);
	    imageLayout2=(RelativeLayout) findViewById(R.id.image2_content_layout);
	    imageLayout3=(RelativeLayout) findViewById(R.id.image3_content_layout);
	    imageLayout4=(RelativeLayout) findViewById(R.id.image4_content_layout);
	    imageLayout5=(RelativeLayout) findViewById(R.id.image5_content_layout);
	    imageLayout6=(RelativeLayout) findViewById(R.id.image6_content_layout);
	    zanListLayout=(LinearLayout) findViewById(R.id.zan_headimg);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled") protected void initData() {
		title.setText("活动详情");
		back.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		praiseLayout.setOnClickListener(this);
		detailBtn.setOnClickListener(this);
		aimg.setOnClickListener(this);
		detailBtn.setText(getResources().getText(R.string.strategy_more));
		imageLoader=ImageLoader.getInstance();
		param=new ArrayList<BasicNameValuePair>();
		options=Options.getListOptions();
		screenW=BaseTools.getWindowsHeight(this);
		content.getSettings().setPluginState(WebSettings.PluginState.ON);
		content.getSettings().setJavaScriptEnabled(true) ;
		content.getSettings().setAllowFileAccess(true);
		content.getSettings().setDefaultTextEncodingName("utf-8");
		// The header image and its layout get the same height, half the screen value minus 150 px;
		// for example, a value of 1920 gives 810 px.
		int indexImg=screenW/2-150;
		RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,indexImg);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,indexImg);
		aimg.setLayoutParams(p);
		headLayout.setLayoutParams(lp);
	}
	
	/**
	 * Removes the highlight from all six thumbnail frames so only one can be highlighted
	 * afterwards.
	 */
	private void resetImageBg()
	{
		imageLayout1.setBackgroundResource(R.color.transparent);
		imageLayout2.setBackgroundResource(R.color.transparent);
		imageLayout3.setBackgroundResource(R.color.transparent);
		imageLayout4.setBackgroundResource(R.color.transparent);
		imageLayout5.setBackgroundResource(R.color.transparent);
		imageLayout6.setBackgroundResource(R.color.transparent);
	}
	
	private void setinitImageBg()
	{
		imageLayout1.setBackgroundResource(R.drawable.more_btn_bg);
		imageLayout2.setBackgroundResource(R.drawable.more_btn_bg);
		imageLayout3.setBackgroundResource(R.drawable.more_btn_bg);
		imageLayout4.setBackgroundResource(R.drawable.more_btn_bg);
		imageLayout5.setBackgroundResource(R.drawable.more_btn_bg);
		imageLayout6.setBackgroundResource(R.drawable.more_btn_bg);
	}
	
	/**
	 * Shows up to six thumbnails from the picture names; entries past index 5 have no switch case
	 * and are skipped. Each thumbnail is a square of (window width − 120) / 6 px, so a 1080 px
	 * width gives 160 px. All six share one LayoutParams object. Clicking a thumbnail highlights
	 * its frame and loads the full picture into the header through listener.
	 */
	private void initPartyImage(JSONArray imageArray)
	{
		try {
			int len=imageArray.length();
			if(len>0)
			{
				int baseW=BaseTools.getWindowsWidth(this)-120;
				int size=baseW/6;
				RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(size,size);
				setinitImageBg();
				// After these two calls all frames are transparent, and the next line highlights
				// the first frame to match the header, which shows picture 0.
				resetImageBg();
				imageLayout1.setBackgroundResource(R.drawable.more_btn_bg);
				for(int i=0;i<len;i++){
					switch(i){
					case 0:
						this.aimg1.setLayoutParams(rl);
						this.aimg1.setVisibility(View.VISIBLE);
						// The name is copied into a final local so the click listener below can
						// use it after the loop moves on.
						final String ivUrl=imageArray.getString(i);
						this.imageLoader
						.displayImage(
								"https://www.partyserver.example:8080/publicfile/picture/party/"
										+ imageArray.getString(i), aimg1,options);
						this.aimg1.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v) {
								resetImageBg();
								imageLayout1.setBackgroundResource(R.drawable.more_btn_bg);
								// loadImage does not bind to a view; listener puts the finished
								// bitmap into aimg, replacing the header picture.
								imageLoader.loadImage("https://www.partyserver.example:8080/publicfile/picture/party/"+ivUrl, options, listener);
							}
						});
                          break;
					case 1:
						this.aimg2.setLayoutParams(rl);
						this.aimg2.setVisibility(View.VISIBLE);
						final String ivUrl1=imageArray.getString(i);
						this.imageLoader
						.displayImage(
								"https://www.partyserver.example:8080/publicfile/picture/party/"
										+ imageArray.getString(i), aimg2,options);
						this.aimg2.setOnClickListener(new OnClickListener()
								{
							@Override
							public void onClick(View v) {
								resetImageBg();
								imageLayout2.setBackgroundResource(R.drawable.more_btn_bg);
								imageLoader.loadImage("https://www.partyserver.example:8080/publicfile/picture/party/"+ivUrl1, options, listener);
					}
			
						});
                          break;
					case 2:
						this.aimg3.setLayoutParams(rl);
						this.aimg3.setVisibility(View.VISIBLE);
						final String ivUrl2=imageArray.getString(i);
						this.imageLoader
						.displayImage(
								"https://www.partyserver.example:8080/publicfile/picture/party/"
										+ imageArray.getString(i), aimg3,options);
						this.aimg3.setOnClickListener(new OnClickListener()
								{
							@Override
							public void onClick(View v) {
								resetImageBg();
								imageLayout3.setBackgroundResource(R.drawable.more_btn_bg);
								imageLoader.loadImage("https://www.partyserver.example:8080/publicfile/picture/party/"+ivUrl2, options, listener);
					}
			
						});
                          break;
					case 3:
						this.aimg4.setLayoutParams(rl);
						this.aimg4.setVisibility(View.VISIBLE);
						final String ivUrl3=imageArray.getString(i);
						this.imageLoader
						.displayImage(
								"https://www.partyserver.example:8080/publicfile/picture/party/"
										+ imageArray.getString(i), aimg4,options);
						this.aimg4.setOnClickListener(new OnClickListener()
								{
							@Override
							public void onClick(View v) {
								resetImageBg();
								imageLayout4.setBackgroundResource(R.drawable.more_btn_bg);
								imageLoader.loadImage("https://www.partyserver.example:8080/publicfile/picture/party/"+ivUrl3, options, listener);
								}
							});
                          break;
					case 4:
						this.aimg5.setLayoutParams(rl);
						this.aimg5.setVisibility(View.VISIBLE);
						final String ivUrl4=imageArray.getString(i);
						this.imageLoader
						.displayImage(
								"https://www.partyserver.example:8080/publicfile/picture/party/"
										+ imageArray.getString(i), aimg5,options);
						this.aimg5.setOnClickListener(new OnClickListener()
								{
							@Override
							public void onClick(View v) {
								resetImageBg();
								imageLayout5.setBackgroundResource(R.drawable.more_btn_bg);
								imageLoader.loadImage("https://www.partyserver.example:8080/publicfile/picture/party/"+ivUrl4, options, listener);
								}
							});
                          break;
					case 5:
						this.aimg6.setLayoutParams(rl);
						this.aimg6.setVisibility(View.VISIBLE);
						final String ivUrl5=imageArray.getString(i);
						this.imageLoader
						.displayImage(
								"https://www.partyserver.example:8080/publicfile/picture/party/"
										+ imageArray.getString(i), aimg6,options);
						this.aimg6.setOnClickListener(new OnClickListener()
								{
							@Override
							public void onClick(View v) {
								resetImageBg();
								imageLayout6.setBackgroundResource(R.drawable.more_btn_bg);
								imageLoader.loadImage("https://www.partyserver.example:8080/publicfile/picture/party/"+ivUrl5, options, listener);
								}
							});
                          break;
					}
				}
			}
		} catch (JSONException e) {
			// A bad entry stops the loop, and thumbnails set up before it stay visible.
			LogHelper.e("initImageData-----", "----ERROR--------"+e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
   public void onBackPressed(){
	   setBackResult();
	   LogHelper.e("strategy------------","=====ok===");
	   super.onBackPressed();
	   finish();
   }
	
	/**
	 * Sends back the list "index" and a praiseChange code: 0 unchanged, 1 fewer, 2 more. For
	 * example, opening at 5 and praising once shows 6, so 5 < 6 gives 2. The result code is always
	 * 1.
	 */
	private void setBackResult()
	{
	   Intent intent=new Intent(this,StrategyFragment.class);
	   Bundle data=new Bundle();
	   data.putString("index", bundle.getString("index"));
	   int currentNum=Integer.parseInt(praise.getText().toString());
	   if(firstPraiseCount==currentNum)
		   data.putInt("praiseChange", 0);
	   else if(firstPraiseCount>currentNum)
	     data.putInt("praiseChange", 1);
	   else if(firstPraiseCount<currentNum)
	     data.putInt("praiseChange", 2);
	   intent.putExtras(data);
	   setResult(1,intent);
	}

	/**
	 * Handles share, expand/collapse of the description, and back; praise and header clicks use
	 * their own listeners.
	 */
	@Override
	public void onClick(View v) {
	     switch(v.getId())
	     {
	     case R.id.share_layout:
	    	 // The share image is the first picture name prefixed with the party picture path.
	    	 ShareTools.showShareView(this, shareTitle, URL, "https://www.partyserver.example:8080/publicfile/picture/party/"+ImageURL);
	    	 break;
	     case R.id.detail_btn:
	    	 // The button text is the toggle state: "more" expands the WebView to WRAP_CONTENT,
	    	 // otherwise it collapses to 90 px and the text goes back to "more".
	    	 if(detailBtn.getText().equals(getResources().getText(R.string.strategy_more)))
	    	 {
	    		 RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	    		 content.setLayoutParams(rp);
	    		 detailBtn.setText(getResources().getText(R.string.strategy_some));
	    	 }else{
	    		 RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,90));
	    		 content.setLayoutParams(rp);
	    		 detailBtn.setText(getResources().getText(R.string.strategy_more));
	    	 }
	    	 break;
	     case R.id.back:
	    	 onBackPressed();
	    	 break;
	     }
	}
	
	/**
	 * Used only by thumbnail clicks; when a full picture finishes loading it replaces the header
	 * bitmap.
	 */
	ImageLoadingListener listener=new SimpleImageLoadingListener(){
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			aimg.setImageBitmap(loadedImage);
		}
	};
	
	/**
	 * What 200 carries the response text in msg.obj, and a JSON "code" other than 200 is shown in
	 * a toast; what 404 shows a generic busy toast. Other codes are ignored, and the praise count
	 * already shown is not rolled back either way.
	 */
	private void initHandler(){
		handler=new Handler(this.getMainLooper()){

			@Override
			public void handleMessage(Message msg) {
				try{
				switch(msg.what){
				   case 200:
					   JSONObject jsonObject=new JSONObject((String)msg.obj);
					   if(jsonObject.getInt("code")!=200){
						   showToast("网络繁忙,请重新发送，错误代码："+jsonObject.getInt("code"));
					   }
					   break;
					case 404:
						showToast("网络繁忙");
						break;
				}
			}catch(JSONException e){
				// Parse errors are only logged, under the FeedbackActivity class name as tag.
				LogHelper.e(FeedbackActivity.class.getSimpleName(), "jsonError----feedback----"+e.getMessage());
			}
		}
			
		};
	}
	/**
	 * Builds full picture addresses for the image browser by prefixing each name with the party
	 * picture path; if a read fails, the remaining slots stay null.
	 */
	private String[] jsonsToStringArray(JSONArray jsonArray)
	{
		String[] data=new String[jsonArray.length()];
		try {
			for(int i=0;i<jsonArray.length();i++)
			{
				data[i]="https://www.partyserver.example:8080/publicfile/picture/party/"+jsonArray.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Any exception here, such as an empty "picUrl" array or a missing field, is swallowed by the
	 * outer catch, and everything after the failing step is left unset.
	 */
	private void initDetailView(){
		try{
		  JSONObject info=new JSONObject(bundle.getString("jsonObject"));	
		  // The first picture is used for the header, the share image and ImageURL.
		  final String url=info.getJSONArray("picUrl").getString(0);
		  final String typeString=info.getString("type");
		  final String titleString=info.getString("title");
		  final String manCountString=info.get("applicantssize").toString();
		  final String timeString=info.getString("beginTime");
		  final String endtimeString=info.getString("endTime");
		  // The description is wrapped in a grey font tag and loaded as HTML with no base URL.
		  final String contentString="<font color=\"#7f7f7f\">" + info.getString("content") + "</font>";
		  final String addressString=info.getString("location");
		  ImageURL=url;
		  URL=info.optString("url");
		  shareTitle=titleString;
		  // Starts as not praised; the zanhead loop below switches it to "1" if the user's own
		  // head is found.
		  isPraise.setText("0");
		  // -1 is MATCH_PARENT; the description starts collapsed at 120 px high.
		  content.setLayoutParams(new RelativeLayout.LayoutParams(-1,120));
		  imageLoader.displayImage("https://www.partyserver.example:8080/publicfile/picture/party/"+url, aimg, options);
		  type.setText(typeString);
		  titleText.setText(titleString);
		  manCount.setText(manCountString);
		  timeText.setText(timeString+" 至 "+endtimeString);
		  address.setText(addressString);
		  content.loadDataWithBaseURL(null, contentString, "text/html", "UTF-8", null);
		  // This is the same string parsed into firstPraiseCount, so setBackResult reports 0
		  // unless a toggle changes it.
		  praise.setText(bundle.getString("praiseCount"));
		  type.setBackgroundResource(bundle.getInt("typebg"));
		  initPartyImage(info.getJSONArray("picUrl"));
		  final JSONArray jsonArray=info.getJSONArray("picUrl");

		  final String id=info.get("id").toString();
		  // The user's own head name from shared preferences, compared with each zanhead entry to
		  // detect an existing praise.
		  final String myhead=getSharedPerefrenceString("head");
		 
		  aimg.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					ImageHelper.imageBrowser(StrategyDetailActivity.this, 0, jsonsToStringArray(jsonArray), 0);
				}
			});
		  
		  // Toggles praise locally, then sends the request. When not praised: count + 1, own head
		  // inserted at index 0 and praiseFlag set to "0". When praised: count − 1 and the head at
		  // praiseFlag is removed. For example, 5 becomes 6 and the head list gains the user's
		  // face first.
		  praiseLayout.setOnClickListener(new OnClickListener()
			{
			    @Override
			    public void onClick(View arg0) {
			        View zanheadView=LayoutInflater.from(StrategyDetailActivity.this).inflate(R.layout.zan_headimg, null);
			    	RoundImageView zanheadimg=(RoundImageView) zanheadView.findViewById(R.id.headimg);
			        int i;
			    	if(isPraise.getText().toString().equals("0"))
			        {
			        	i=Integer.parseInt(praise.getText().toString())+1;
			        	isPraise.setText("1");
			        	// ispraise must be set before requestPraise, which chooses the endpoint
			        	// from it.
			        	ispraise=0;
	    	            praiseImage.setImageResource(R.drawable.num_praise_press_40px);
	    	            imageLoader
	    		  	       .displayImage(
	    		  			"https://www.partyserver.example:8080/publicfile/picture/head/"
	    		  					+ getSharedPerefrenceString("head"), zanheadimg,
	    		  					options);
	    	            // Keeps the head row at seven at most by dropping the last head before
	    	            // inserting.
	    	            if(zanListLayout.getChildCount()>=7)
	    	            	zanListLayout.removeViewAt(zanListLayout.getChildCount()-1);
	    	            zanListLayout.addView
					  (zanheadView, 0);
	    	            praiseFlag.setText("0");
			        	requestPraise(id);
			        }
			    	else{
			        	i=Integer.parseInt(praise.getText().toString())-1;
			        	isPraise.setText("0");
			        	ispraise=1;
			        	praiseImage.setImageResource(R.drawable.num_praise_40px);
			        	// Removal is skipped when praiseFlag is empty or points past the current
			        	// heads, which happens when the user's head index was seven or more and
			        	// never got added.
			        	if(!praiseFlag.getText().toString().equals("")&&Integer.parseInt(praiseFlag.getText().toString())<zanListLayout.getChildCount())
			        	   zanListLayout.removeViewAt(Integer.parseInt(praiseFlag.getText().toString()));
			        	requestPraise(id);
			        }
			        // The count changes even when there is no network and only a toast is shown.
			        praise.setText(i+"");
			      }
				});
		  // Each zanhead entry is a head picture name; a match with myhead records its position j
		  // in praiseFlag and marks the screen as praised.
		  JSONArray zanHeadArray=new JSONArray(bundle.getString("zanhead"));
		  int zanlen=zanHeadArray.length();
		  if(zanlen>0)
		  {
			 for(int j=0;j<zanlen;j++){
				 View zanheadView=LayoutInflater.from(this).inflate(R.layout.zan_headimg,null);
				 RoundImageView zanheadimg=(RoundImageView) zanheadView.findViewById(R.id.headimg);
				 if(zanHeadArray.getString(j).equals(myhead))
				 {
					 praiseFlag.setText(j+"");
					 isPraise.setText("1");
					 ispraise=0;
					 praiseImage.setImageResource(R.drawable.num_praise_press_40px);
				 }
				 imageLoader
		  	       .displayImage(
		  			"https://www.partyserver.example:8080/publicfile/picture/head/"
		  					+ zanHeadArray.getString(j), zanheadimg,
		  					Options.getListOptions());
		  	     // Only the first seven heads are added; later inflated views are dropped, though
		  	     // their images are still requested.
		  	     if(zanListLayout.getChildCount()<7)
		  	        zanListLayout.addView
						  (zanheadView);
			 }
		  }
		  // Opens the full praise list for this party id, and only when at least one head is
		  // shown.
		  praiseListLayout.setOnClickListener(new OnClickListener()
		    {
			    @Override
			    public void onClick(View v) {
				if(zanListLayout.getChildCount()>0)
				{	Bundle data=new Bundle();
			    	data.putString("aid", id);
			    	data.putBoolean("isparty", true);
			    	CallBackAction.callActivity(StrategyDetailActivity.this, PraiseListActivity.class, data);
			    }
			}});
		  
		}catch(Exception e)
		{
			
		}
  }
	
	
	/**
	 * Sends ssId and the party id to the praise or cancel endpoint chosen by ispraise, and the
	 * result arrives on handler. Without a network, only a toast is shown and no request is made.
	 */
	private void requestPraise(String id)
	{
		GetDataTask requestTask=null;
		// param is shared across calls, so old pairs must be cleared before new ones are added.
		if(!param.isEmpty())
		 param.clear();
		if(NetworkUitl.is_Network_Available(this)){
			param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
			param.add(new BasicNameValuePair("id", id));
			switch(ispraise){
			case 0:
					requestTask=new GetDataTask("https://www.partyserver.example:8080/JIERIYUE/inPraiseParty", handler);
					break;
			case 1:
				 requestTask=new GetDataTask("https://www.partyserver.example:8080/JIERIYUE/cancelPraiseParty", handler);
				 break;
			}
			
			requestTask.setParams(param, true);
			requestTask.execute(new Void[0]);
		}else{
			showToast("未能连接到服务器，请检查网络");
		}
	}
}
