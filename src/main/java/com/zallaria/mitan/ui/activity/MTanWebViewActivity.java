/*
 * Shows a web page whose address and title arrive URL-encoded in the launching intent's "url" and
 * "title" extras. onCreate binds the views, then decodes both strings as UTF-8, sets the title,
 * loads the URL and applies the WebView settings. The toolbar's left view and the hardware back
 * key first step back through WebView history and only then leave the screen. onDestroy destroys
 * the WebView and clears the field.
 */
package com.zallaria.mitan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/*
 * webView类--内容页显示
 */
public class MTanWebViewActivity extends BaseMTanActivity implements View.OnClickListener {
	private TextView tvWebViewTitle = null;
	private TextView tvWebViewClose = null;
	private WebView webView = null;
	private View waitingView = null;
	private TextView tvGoBack;

	/**
	 * Nothing shown here changes this flag, so initViews keeps the toolbar visible.
	 */
	private boolean isTitleShown = true;// 默认显示title内容
	private String adDetailsInfo = null;// 详情数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mitan_ui_act_webview_layout);

		Intent intent = getIntent();
        String title = null;
        String webUrl = null;
        if (intent != null) {
            title = intent.getStringExtra("title");
            webUrl = intent.getStringExtra("url");
        }

		initViews();// 初始化view
		bindDetailData(title, webUrl);// 聚合数据
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 将新闻内容WebView关闭
		if (webView != null) {
			webView.destroy();
		}
		webView = null;
	}

	/**
	 * 初始化相关view
	 */
	private void initViews() {
		// 返回按钮，共用控件
		tvGoBack = findViewById(R.id.tv_left);
		
		tvWebViewTitle = findViewById(R.id.tv_title);
		if (!isTitleShown) {
			findViewById(R.id.toolbar).setVisibility(View.GONE);
		}

		webView = findViewById(R.id.webview);

		tvGoBack.setOnClickListener(this);
	}

	public interface WebviewBrowsingProgressListener {
		void onBrowsingProgress(int progress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.tv_right:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Back presses are consumed while WebView history remains. After that the key goes to the
	 * default Activity handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack(); // goBack()表示返回WebView的上一页面
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 修改webview的相关设置
	 */
	private void setWebViewSettings() {
		// Zoom controls and JavaScript are enabled.
		WebSettings webSettings = webView.getSettings();

		// 设置出现缩放工具
		webSettings.setBuiltInZoomControls(true);
		// 执行JavaScript脚本
		webSettings.setJavaScriptEnabled(true);
        // 先阻塞网络图片，页面加载完成后再放开
        webSettings.setBlockNetworkImage(true);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100){
                    view.getSettings().setBlockNetworkImage(false);
                }
            }
			
			
		});

	}

	/**
	 * 加载数据
	 */
	private void bindDetailData(String title, String url) {
		// A blank url or title skips decoding and is used as is. Decoding turns "+" into a space
		// and %XX escapes into UTF-8 characters.
		try {
			if (StringUtils.isNotBlank(url)) {
				url = URLDecoder.decode(url, "UTF-8");
			}
			if (StringUtils.isNotBlank(title)) {
				title = URLDecoder.decode(title, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		tvWebViewTitle.setText(title);
		this.webView.loadUrl(url);
		LogUtils.log("MTanWebViewActivity ---- url:"+ url);
		setWebViewSettings();
		
	}
}
