/*
 * Lets the user publish a dated appointment ("yuejie") in one of seven categories and shows a
 * countdown that unlocks an entry view. onCreateView must call initView, then initHandler, then
 * initData: the handler has to exist before the countdown thread and the request task are given
 * it. Tapping a category that has not been published opens a dialog where the user sets a theme
 * and a pay mode, and submitting posts them through GetDataTask. The handler then records the
 * result in YuejieDao, marks the button as published and opens MyDatePageActivity. Each button's
 * view tag holds a drawable id that marks it as published or not.
 */
package cn.ralrinex.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.MyDatePageActivity;
import cn.ralrinex.R;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.dao.YuejieDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.CountDownByThread;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.ToastHandler;
import cn.ralrinex.view.LoadingDialogWithWord;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YueJieFragment extends Fragment implements android.view.View.OnClickListener {

    /**
     * Saved in onAttach and used as the Context for the DAO, the preferences, the dialogs and the
     * activity launches.
     */
    private Activity activity;
    private View mydateLayout;
    private TextView begindate;
    private TextView reset;
    /**
     * The form dialog built by createMydateDialog. It is rebuilt on each open, and the handler
     * cancels it after a successful post.
     */
    private Dialog dialog;
    private TextView qiuPay, aaPay, travelBtn, singBtn, streetBtn, sportBtn,
            eatBtn, movieBtn, allBtn, myPay, mydateType, codeTimeText;
    private RelativeLayout areaLayout;
    private EditText themeText;
    /**
     * Request parameters for the insert call. The list is reused: insertAppoinment clears it
     * before each submission.
     */
    private ArrayList<BasicNameValuePair> param;
    private String tagText = "default";
    private Handler handler;
    private LoadingDialogWithWord loadingDialog;
    /**
     * Category id "1" to "7" of the button tapped last. It is read when the server response
     * arrives, so it must hold a numeric id by then or Integer.parseInt in the handler throws.
     */
    private String classId = "";
    /**
     * Pay mode sent with the request: "1", "2" or "3", set by the three pay buttons. It keeps its
     * value across dialogs.
     */
    private String payStatus = "1";
    private YuejieDao yuedb;
    private int screenH = 0;
    private int arealayoutH = 0;
    /**
     * Set to 1 after the first non-"ok" countdown tick, so the two DAO record types are cleared
     * only once per fragment instance.
     */
    private int cleanFlag = 0;
    private ImageView festivalPic;
    private CountDownByThread countDown;
    private View countdownView;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions options;

    /**
     * Stores the argument under "msg". onCreate reads it back into tagText.
     */
    public static YueJieFragment newInstance(String msg) {
        YueJieFragment newFragment = new YueJieFragment();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Falls back to "default" only when no arguments exist. If a Bundle exists without the
        // "msg" key, Bundle.getString yields null.
        tagText = args != null ? args.getString("msg") : "default";
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super so the reference is ready for onCreateView, which runs later in the
        // lifecycle.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater and container are not used. initView inflates its own layout with no
        // parent.
        initView();
        initHandler();
        initData();
        return mydateLayout;
    }

    private void initView() {
        // Inflated without a parent view, so the root's own layout params are not applied.
        // initData later sets the height of the title area explicitly.
        mydateLayout = LayoutInflater.from(getActivity()).inflate(R.layout.mydate_setting, null);
        eatBtn = (TextView) mydateLayout.findViewById(R.id.eat_layout);
        movieBtn = (TextView) mydateLayout.findViewById(R.id.movie_layout);
        singBtn = (TextView) mydateLayout.findViewById(R.id.sing_layout);
        sportBtn = (TextView) mydateLayout.findViewById(R.id.sport_layout);
        streetBtn = (TextView) mydateLayout.findViewById(R.id.street_layout);
        travelBtn = (TextView) mydateLayout.findViewById(R.id.travel_layout);
        allBtn = (TextView) mydateLayout.findViewById(R.id.all_layout);
        areaLayout = (RelativeLayout) mydateLayout.findViewById(R.id.title_layout);
        festivalPic = (ImageView) mydateLayout.findViewById(R.id.festival_pic);
        codeTimeText = (TextView) mydateLayout.findViewById(R.id.yuejie_entry);
        countdownView = mydateLayout.findViewById(R.id.timeView);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void initData() {
        // Screen height is needed to size the title area to one third of the screen. For example,
        // a height of 1920 px gives 640 px.
        screenH = BaseTools.getWindowsHeight(activity);
        param = new ArrayList<BasicNameValuePair>();
        options = Options.getListOptions();
        yuedb = new YuejieDao(activity);
        eatBtn.setOnClickListener(this);
        movieBtn.setOnClickListener(this);
        singBtn.setOnClickListener(this);
        sportBtn.setOnClickListener(this);
        streetBtn.setOnClickListener(this);
        travelBtn.setOnClickListener(this);
        allBtn.setOnClickListener(this);
        codeTimeText.setOnClickListener(this);
        // Clicks are disabled until the countdown handler receives "ok" and re-enables them.
        codeTimeText.setClickable(false);
        countdownView.setOnClickListener(this);
        codeTimeText.setBackgroundResource(R.drawable.yuejie_entry_1);
        String imgurl = SharedPreferencesHelper.getString(activity, 0, "currentFestivalImage");
        imageLoader.displayImage("https://www.festival-server.example:8080/publicfile/picture/holiday/" + imgurl, festivalPic, options);
        // Set by hideCountdownView, so once the entry view has been dismissed it stays hidden on
        // later launches.
        if(SharedPreferencesHelper.getBoolean(activity, 0, "hideyue")){
            countdownView.setVisibility(View.GONE);
        }
        // countdown ends three days before the festival
        long millis = Long.parseLong(SharedPreferencesHelper.getString(activity, 0, "currentFestivalTime")) - 3L *24*60*60*1000;
        // The stored festival time minus 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. A stored value
        // that isn't a decimal long makes parseLong throw NumberFormatException. The thread gets
        // the handler, whose what=1 branch expects a String message.
        countDown = new CountDownByThread(millis,handler,false);
        countDown.begin();
        arealayoutH = screenH / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, arealayoutH);
        loadingDialog = DialogHandler.createLoadingDialog(activity, "正在发布..");
        areaLayout.setLayoutParams(params);
        // Runs last because it needs the DAO created above and the button views from initView.
        initButtonBg();
    }

    private void initHandler() {
        // Bound to the main looper, so the network task and the countdown thread can post results
        // here and the UI is updated on the UI thread.
        handler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // Connection failure from the request task. Only the loading dialog is
                        // closed; the form dialog stays open so the user can resubmit.
                        case 404: //网络连接错误
                            loadingDialog.cancel();
                            showToast("网络繁忙!");
                            break;
                        case 200://获取网络数据
                            String result = (String) msg.obj;
                            // msg.obj is the raw response text. Both the outer code and "id" are
                            // required keys: if either is missing, getInt throws JSONException,
                            // which is handled below.
                            JSONObject Info = new JSONObject(result);
                            if (Info.getInt("code") == 200) {
                                dialog.cancel();
                                // Saves the category as published, then saves the content under
                                // the server-assigned id. The theme is read from the dialog's
                                // EditText untrimmed, while the posted title was trimmed.
                                insertReleasedID(classId);
                                insertYuejieContent(Info.getInt("id"), themeText.getText().toString(), Integer.parseInt(payStatus), Integer.parseInt(classId));
                                // Switches the tapped button to its published style, so the next
                                // tap opens MyDatePageActivity instead of the form.
                                setButtonBg(Integer.parseInt(classId));
                                loadingDialog.cancel();
                                Bundle bundle = new Bundle();
                                bundle.putInt("classid", Integer.parseInt(classId));
                                CallBackAction.callActivity(activity, MyDatePageActivity.class, bundle);
                            } else {
                                loadingDialog.cancel();
                                showToast("网络繁忙! 可重新发布");
                            }
                            break;
                        case 1:
                            String mTime = (String)msg.obj;
                            // "ok" ends the countdown and enables the entry view. Any other string
                            // is treated as remaining-time text to display.
                            if(mTime.equals("ok")){
                                codeTimeText.setText(getResources().getText(R.string.mydate_open));
                                codeTimeText.setBackgroundResource(R.drawable.bundle_phone_2_change);
                                codeTimeText.setClickable(true);
                            }else{
                                codeTimeText.setText(mTime);
                                if(cleanFlag == 0){
                                    // While the countdown is still running, both stored record
                                    // types (0 and 1) are wiped. cleanFlag limits this to the
                                    // first tick.
                                    yuedb.clearTypeRecord(0);
                                    yuedb.clearTypeRecord(1);
                                    cleanFlag = 1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    LogHelper.e("yuejie","Jsonarray--Error----"+e.getMessage());
                    e.printStackTrace();
                    loadingDialog.cancel();
                    showToast("网络繁忙! 可重新发布");
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void hideCountdownView(){

        // Fades from fully opaque to transparent over 1000 ms. The listener then sets GONE, so the
        // view doesn't reappear once the animation ends.
        AlphaAnimation alphaAnimation= new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        countdownView.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                countdownView.setVisibility(View.GONE);
            }
        });
        // The flag is written immediately, not when the fade ends, so it persists even if the
        // fragment goes away mid-animation.
        SharedPreferencesHelper.setBoolean(activity, 0, "hideyue", true);
    }

    @Override
    public void onClick(View v) {
        // The dialog views send their clicks here too, because createMydateDialog receives this
        // fragment as the listener.
        switch (v.getId()) {
            case R.id.mypay_text:
                mypayPressed();
                break;
            case R.id.qiupay_text:
                qiupayPressed();
                break;
            case R.id.aapay_text:
                aapayPressed();
                break;
            case R.id.begindate:
                insertAppoinment();
                break;
            case R.id.reset:
                // dialog is non-null here, because the reset view exists only inside a dialog that
                // showNewDialog created and assigned.
                dialog.cancel();
                break;
            case R.id.eat_layout:
                // showNewDialog already maps the layout id to classId before checking the tag. The
                // assignment after it repeats the same value.
                showNewDialog(eatBtn, R.id.eat_layout);
                classId = "1";
                break;
            case R.id.movie_layout:
                showNewDialog(movieBtn, R.id.movie_layout);
                classId = "2";
                break;
            case R.id.sing_layout:
                showNewDialog(singBtn, R.id.sing_layout);
                classId = "3";
                break;
            case R.id.sport_layout:
                showNewDialog(sportBtn, R.id.sport_layout);
                classId = "4";
                break;
            case R.id.street_layout:
                showNewDialog(streetBtn, R.id.street_layout);
                classId = "5";
                break;
            case R.id.travel_layout:
                showNewDialog(travelBtn, R.id.travel_layout);
                classId = "6";
                break;
            case R.id.all_layout:
                showNewDialog(allBtn, R.id.all_layout);
                classId = "7";
                break;
            case R.id.yuejie_entry:
                hideCountdownView();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the theme, builds the four request parameters and starts the task. The outcome
     * comes back through the handler as message 404 or 200.
     */
    private void insertAppoinment() {
        if (!param.isEmpty())
            param.clear();
        // A theme made only of whitespace counts as empty, and no request is sent.
        if (themeText.getText().toString().trim().equals("")) {
            showToast("亲，你还没输入约节主题内容噢！");
        } else {
            // The loading dialog stays open until the response reaches the handler.
            loadingDialog.show();
            // The session id comes from preferences and is sent along with the category, pay mode
            // and trimmed theme.
            param.add(new BasicNameValuePair("ssId", SharedPreferencesHelper.getString(activity, 0, "ssId")));
            param.add(new BasicNameValuePair("classid", classId));
            param.add(new BasicNameValuePair("payStatus", payStatus));
            param.add(new BasicNameValuePair("title", themeText.getText().toString().trim()));
            GetDataTask requestTask = new GetDataTask("https://www.festival-server.example:8080/JIERIYUE/insertAppointment",handler);
            requestTask.setParams(param, true);
            // The availability check happens after the task is built. If it fails, the loading
            // dialog that was just shown is cancelled at once.
            if (NetworkUitl.is_Network_Available(activity)) {
                requestTask.execute();
            } else {
                loadingDialog.cancel();
                showToast("未能连接到服务器，请检查网络");
            }
        }
    }

    /**
     * The three pay handlers are mutually exclusive. Each one highlights its own button, resets
     * the other two, records the drawable in the tags and sets payStatus to 1, 2 or 3.
     */
    private void mypayPressed() {
        myPay.setBackgroundResource(R.drawable.tab_btn_bg_pressed);
        qiuPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
        aaPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
        myPay.setTextColor(getResources().getColor(R.color.white));
        qiuPay.setTextColor(getResources().getColor(R.color.theme_text));
        aaPay.setTextColor(getResources().getColor(R.color.theme_text));
        myPay.setTag(R.drawable.tab_btn_bg_pressed);
        qiuPay.setTag(R.drawable.mydate_theme_editor_bg);
        aaPay.setTag(R.drawable.mydate_theme_editor_bg);
        payStatus = "1";
    }

    private void qiupayPressed() {
        myPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
        qiuPay.setBackgroundResource(R.drawable.tab_btn_bg_pressed);
        aaPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
        myPay.setTextColor(getResources().getColor(R.color.theme_text));
        qiuPay.setTextColor(getResources().getColor(R.color.white));
        aaPay.setTextColor(getResources().getColor(R.color.theme_text));
        myPay.setTag(R.drawable.mydate_theme_editor_bg);
        qiuPay.setTag(R.drawable.tab_btn_bg_pressed);
        aaPay.setTag(R.drawable.mydate_theme_editor_bg);
        payStatus = "2";
    }

    private void aapayPressed() {
        myPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
        qiuPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
        aaPay.setBackgroundResource(R.drawable.tab_btn_bg_pressed);
        myPay.setTextColor(getResources().getColor(R.color.theme_text));
        qiuPay.setTextColor(getResources().getColor(R.color.theme_text));
        aaPay.setTextColor(getResources().getColor(R.color.white));
        myPay.setTag(R.drawable.mydate_theme_editor_bg);
        qiuPay.setTag(R.drawable.mydate_theme_editor_bg);
        aaPay.setTag(R.drawable.tab_btn_bg_pressed);
        payStatus = "3";
    }

    /**
     * Rebinds the fragment's fields (themeText, the pay buttons, begindate, reset) to the new
     * dialog's views, so the handler and pay methods act on the dialog opened last. The returned
     * dialog must be stored in the field by the caller.
     */
    public Dialog createMydateDialog(Context context,
                                    View.OnClickListener listener, String type) {
        Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(
                R.layout.mydate_create_dialog, null);
        begindate = (TextView) view.findViewById(R.id.begindate);
        reset = (TextView) view.findViewById(R.id.reset);
        mydateType = (TextView) view.findViewById(R.id.mydate_type);
        themeText = (EditText) view.findViewById(R.id.theme_text);
        myPay = (TextView) view.findViewById(R.id.mypay_text);
        qiuPay = (TextView) view.findViewById(R.id.qiupay_text);
        aaPay = (TextView) view.findViewById(R.id.aapay_text);
        myPay.setOnClickListener(listener);
        qiuPay.setOnClickListener(listener);
        aaPay.setOnClickListener(listener);
        // type is the tapped category button's label, shown as the dialog's heading.
        mydateType.setText(type);
        begindate.setOnClickListener(listener);
        reset.setOnClickListener(listener);
        dialog.setContentView(view);
        return dialog;
    }

    private void initButtonBg() {
        // Resets every button to the unpublished marker first. The loop below then overrides only
        // the categories found in the DAO.
        setBtnTag();
        Cursor cursor = getReleasedTypeid();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Column index 1 of the DAO cursor is read as the published category id, 1 to 7.
                int i = cursor.getInt(1);
                setButtonBg(i);
            }
            // The cursor is closed on both branches, because the caller owns it after getTypeId
            // returns.
            cursor.close();
        } else {
            cursor.close();
            return;
        }
    }

    /**
     * Marks category 1 to 7 as published by changing its colours and tag, and also sets classId.
     * When several categories are published at start-up, classId ends as the id of the last cursor
     * row. Other values are ignored.
     */
    private void setButtonBg(int cid) {
        switch (cid) {
            case 1:
                eatBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                eatBtn.setTextColor(getResources()
                        .getColor(R.color.title_bar));
                eatBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "1";
                break;
            case 2:
                movieBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                movieBtn.setTextColor(getResources().getColor(
                        R.color.title_bar));
                movieBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "2";
                break;
            case 3:
                singBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                singBtn.setTextColor(getResources()
                        .getColor(R.color.title_bar));
                singBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "3";
                break;
            case 4:
                sportBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                sportBtn.setTextColor(getResources().getColor(
                        R.color.title_bar));
                sportBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "4";
                break;
            case 5:
                streetBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                streetBtn.setTextColor(getResources().getColor(
                        R.color.title_bar));
                streetBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "5";
                break;
            case 6:
                travelBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                travelBtn.setTextColor(getResources().getColor(
                        R.color.title_bar));
                travelBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "6";
                break;
            case 7:
                allBtn.setBackgroundResource(R.drawable.date_releaseed_btn_bg);
                allBtn.setTextColor(getResources().getColor(R.color.title_bar));
                allBtn.setTag(R.drawable.date_releaseed_btn_bg);
                classId = "7";
                break;
            default:
                break;
        }
    }

    /**
     * The tag value is the unpublished marker that showNewDialog checks. It must be set before any
     * click, or getTag() would be null.
     */
    private void setBtnTag() {
        eatBtn.setTag(R.drawable.nearly_setting_item_bg);
        movieBtn.setTag(R.drawable.nearly_setting_item_bg);
        singBtn.setTag(R.drawable.nearly_setting_item_bg);
        sportBtn.setTag(R.drawable.nearly_setting_item_bg);
        streetBtn.setTag(R.drawable.nearly_setting_item_bg);
        travelBtn.setTag(R.drawable.nearly_setting_item_bg);
        allBtn.setTag(R.drawable.nearly_setting_item_bg);
    }

    private void showNewDialog(TextView button, int Rid) {
        switch (Rid) {
            case R.id.eat_layout:
                classId = "1";
                break;
            case R.id.movie_layout:
                classId = "2";
                break;
            case R.id.sing_layout:
                classId = "3";
                break;
            case R.id.sport_layout:
                classId = "4";
                break;
            case R.id.street_layout:
                classId = "5";
                break;
            case R.id.travel_layout:
                classId = "6";
                break;
            case R.id.all_layout:
                classId = "7";
                break;
            default:
                break;
        }
        // The tag is an Integer, so equals compares values. An unpublished button opens the form;
        // a published one goes straight to the category page with its classId.
        if (button.getTag().equals(R.drawable.nearly_setting_item_bg)) {
            dialog = createMydateDialog(activity, this, button.getText()
                    .toString());
            dialog.show();
        } else {
            Bundle bundle = new Bundle();
            // classId was set by the switch above. The page receives it under the same "classid"
            // key the handler uses.
            bundle.putInt("classid",Integer.parseInt(classId));
            CallBackAction.callActivity(activity, MyDatePageActivity.class, bundle);
        }
    }

    private void insertReleasedID(String typeID) {
        // typeID must be a numeric string, or parseInt throws NumberFormatException.
        yuedb.insertTypeId(Integer.parseInt(typeID));
    }

    private void insertYuejieContent(int yueid, String content, int payment,
                                     int datetype) {
        yuedb.insertYuejieContent(yueid, content, payment, datetype);
    }

    private Cursor getReleasedTypeid() {
        // Returns an open cursor that the caller must close, as initButtonBg does.
        return yuedb.getTypeId();
    }

    private void showToast(String msg) {
        // Uses the application instance rather than the fragment's activity as the context for the
        // toast.
        ToastHandler.showViewToastText(AppApplication.getInstance(), msg);
    }

}
