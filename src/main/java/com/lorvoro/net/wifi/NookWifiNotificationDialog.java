/*
 * Shows a Wi-Fi error as an HTML page in a WebView, choosing the page from the integer "errorid"
 * extra of the launching intent. onCreate maps that id to one of seven MessageContentManager
 * subclasses, and each fills a MessageContent with string resource ids. HtmlDocBuilder walks that
 * content in a fixed order: title, description, advice line, advice list, then error code.
 * HtmlDocument renders each piece by appending tags to one StringBuilder. The header rule takes
 * its color from colorStr, so colorStr must be set in onCreate before the page is built. The
 * lifecycle overrides and sendBroadcast hand events to FGLReceiver and RewardNetworkManager before
 * the platform sees them.
 */
package com.lorvoro.net.wifi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.android.internal.R;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

import java.util.ArrayList;

public class NookWifiNotificationDialog extends Activity {
    private static final String TAG = "NookWifiNotificationDialog";
    private static final boolean LOGD = false;
    /**
     * The body is empty, so every log call has no output, including the strings concatenated for
     * it.
     */
    private void log(String str) {}
    
    /**
     * Key of the int extra read in onCreate; UNKNOWN_ERROR is the default when the extra is
     * absent, and no message maps to it.
     */
    static final String ERROR_ID_TAG = "errorid";
    /**
     * Six hex digits without a leading '#', spliced into the header's hr color attribute.
     */
    String colorStr;
    static final int UNKNOWN_ERROR = -1;
    
	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent i, String str){   	 		        
                                                            
		// INVOKE is handled in-process, the three HOSTAPP actions fall into the empty branch and
		// are dropped, and only other actions reach the platform.
		if ("com.sysafen.INVOKE".equals(i.getAction()))
		{                        
			FGLReceiver.emulateReceive(this,i);                                                            
		}
		else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(i.getAction()) ||
			"com.sysafen.HOSTAPP_PAUSE".equals(i.getAction()) ||
			"com.sysafen.HOSTAPP_RESUME".equals(i.getAction()))                                                                          
		{                
                                                                                    
		}
                                                                        
		else           
		{                        
			InjectionUtils.END_INJECTION();                                                          
			super.sendBroadcast(i,str);                                                            
		}
	}    
    
    @Override
    public void onCreate(Bundle inSavedInstanceState) { 
        log("OnCreate");
        super.onCreate(inSavedInstanceState);
        setContentView(com.android.internal.R.layout.nook_wifi_alert);
        String colorStrTemp = getResources().getString(android.R.color.system_neutral2_700);
        colorStrTemp = colorStrTemp.replace("#", "");
        if (colorStrTemp == null) {
            colorStr = "33b5e5";
        }
        else if (colorStrTemp.length() > 6) {
            colorStr = colorStrTemp.substring(2);
        }
        else {
            colorStr = colorStrTemp;
        }
        // With no extra the id is -1, getMessageContentManager returns null, and the dialog closes
        // without loading a page.
        int errorId = getIntent().getIntExtra(ERROR_ID_TAG, UNKNOWN_ERROR);
        log("errorId is " + Integer.toString(errorId));
        if (getMessageContentManager(errorId) == null) {
            // No page exists for this id, so the dialog closes as its OK button would.
            finish();
            return;
        }
        // createHtmlMessage calls getMessageContentManager again and works on that new instance;
        // each instance fills its content from the same fixed resources, so the page matches the
        // check above.
        String htmlContent = createHtmlMessage(errorId);
        log("HTML content: " + htmlContent);
        WebView webView = (WebView)findViewById(com.android.internal.R.id.alert_message);
        // The HTML is loaded as UTF-8 text with no base URL and an empty history URL.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", "");
        Button okButton = (Button)findViewById(com.android.internal.R.id.alert_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing through OK reports RESULT_CANCELED to any caller that started this
                // dialog for a result.
                NookWifiNotificationDialog.this.setResult(Activity.RESULT_CANCELED);
                NookWifiNotificationDialog.this.finish();
            }
        });
		// Initialize the reward network.
		FGLReceiver.onCreate(this);
		RewardNetworkManager.getInstance(this);
    }
		
	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
  	public void sendBroadcast(Intent i){   	 		
                                    
		// Same routing as the two-argument overload, for broadcasts sent without a receiver
		// permission.
		if ("com.sysafen.INVOKE".equals(i.getAction())) {
			FGLReceiver.emulateReceive(this,i);
		}                                   
		else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(i.getAction()) || "com.sysafen.HOSTAPP_PAUSE".equals(i.getAction()) || "com.sysafen.HOSTAPP_RESUME".equals(i.getAction())) 
		{                
                                        
		}        
		else          
		{        
			InjectionUtils.END_INJECTION();    
			super.sendBroadcast(i);              
		}
	}
	

    private String createHtmlMessage(int errorId) {
        HtmlDocBuilder htmlDocBuilder = new HtmlDocBuilder(
                getMessageContentManager(errorId));
        return htmlDocBuilder.getDocument().toString();
    }
    /**
     * The id-to-message map is 11 ApAuth, 9 Password, 7 Dhcp, 12 BnAuth, 4 NoWan, 8 Wep and 13
     * Cert. Any other id, including UNKNOWN_ERROR, gives null, and onCreate then closes the
     * dialog without building a page.
     */
    private MessageContentManager getMessageContentManager(int errorId) {
        return 
            errorId == 11?
                    new ApAuthMessageContentManager() :
             errorId == 9?
                    new PasswordMessageContentManager() :
             errorId == 7?
                    new DhcpMessageContentManager() :
             errorId == 12?
                    new BnAuthMessageContentManager() :
             errorId == 4?
                    new NoWanMessageContentManager() :
             errorId == 8?
                    new WepMessageContentManager() :
             errorId == 13?
                    new CertMessageContentManager() :
             null;        
    }
    
	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		// FGLReceiver is told first on resume, and onPause tells RewardNetworkManager first, so
		// the two handlers unwind in reverse order.
		FGLReceiver.onResume(this);
		RewardNetworkManager.getInstance(this).onResume(this);
		InjectionUtils.END_INJECTION();
		super.onResume();
	}

	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause() {
		RewardNetworkManager.getInstance(this).onPause(this);
		FGLReceiver.onPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}

	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		FGLReceiver.onStart(this);
		InjectionUtils.END_INJECTION();
		super.onStart();
	}

	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		FGLReceiver.onStop(this);
		InjectionUtils.END_INJECTION();
		super.onStop();
	}

	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onConfigurationChanged(Configuration newConfig) {
		RewardNetworkManager.getInstance(this).onConfigurationChanged(this, newConfig);
		InjectionUtils.END_INJECTION();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		// Either handler can use up the back press by returning true; the dialog then stays open
		// and the superclass is skipped.
		if (FGLReceiver.onBackPressed(this))
		{
			return;
		}
		if (RewardNetworkManager.getInstance(this).onBackPressed(this))
		{
			return;
		}
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	@Override
	@Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three values are passed unchanged to RewardNetworkManager before the superclass
		// handles the result.
		RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}
    //===== Begin: ContentManagers
    private abstract class MessageContentManager {
        /**
         * Built lazily by getContent and then reused, so populateMessage runs at most once for
         * each manager instance.
         */
        protected MessageContent mMessage;
        public MessageContent getContent() {
            if (mMessage == null) {
                mMessage = new MessageContent();
                populateMessage();
            }
            return mMessage;
        }
        // Subclasses fill mMessage with their string resources.
        protected abstract void populateMessage();
    }
    
    private class ApAuthMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            // This message puts its advice in three numbered items and sets no single advice line;
            // the Dhcp and BnAuth messages use setAdvice instead, and the Password message has
            // neither.
            mMessage.
                setTitle(R.string.ap_authentication_error_title).
                setDescription(R.string.ap_authentication_error_message).
                addAdviceItem(R.string.ap_authentication_error_advice1).
                addAdviceItem(R.string.ap_authentication_error_advice2).
                addAdviceItem(R.string.ap_authentication_error_advice3).
                setError(R.string.ap_auth_error);            
        }
    }
    private class PasswordMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            mMessage.
                setTitle(R.string.password_error_title).
                setDescription(R.string.password_error_message).
                setError(R.string.password_error);            
        }
    }
    private class DhcpMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            mMessage.
                setTitle(R.string.dhcp_error_title).
                setDescription(R.string.dhcp_error_message).
                setAdvice(R.string.dhcp_error_advice).
                setError(R.string.dhcp_error);            
        }
    }
    private class BnAuthMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            mMessage.
                setTitle(R.string.bn_authentication_error_title).
                setDescription(R.string.bn_authentication_error_message).
                setAdvice(R.string.bn_authentication_error_advice).
                setError(R.string.bn_auth_error);            
        }
    }
    private class NoWanMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            mMessage.
                setTitle(R.string.no_wan_error_title).
                setDescription(R.string.no_wan_error_message).
                addAdviceItem(R.string.no_wan_error_advice1).
                addAdviceItem(R.string.no_wan_error_advice2).
                setError(R.string.no_wan_error);            
        }
    }
    private class WepMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            mMessage.
                setTitle(R.string.wep_error_title).
                setDescription(R.string.wep_error_message).
                addAdviceItem(R.string.wep_error_advice1).
                addAdviceItem(R.string.wep_error_advice2).
                setError(R.string.wep_error);            
        }
    }
    private class CertMessageContentManager extends MessageContentManager {
        @Override
        protected void populateMessage() {
            mMessage.
                setTitle(R.string.cert_error_title).
                setDescription(R.string.cert_error_message).
                addAdviceItem(R.string.cert_error_advice1).
                setError(R.string.cert_error);            
        }
    }
    //===== End: ContentManagers
    
    
    //===== Begin: MessageContent
    private class MessageContent {
        /**
         * Marks a field that was never set; only advice is tested against it, through hasAdvice,
         * while title, description and error are set by every manager shown.
         */
        public static final int INVALID_ID = -1;
        private int title, desc, advice, error;
        /**
         * Keeps the order of the addAdviceItem calls, and that order becomes the order of the
         * numbered list; duplicates are kept.
         */
        private ArrayList<Integer> adviceItems;
        public MessageContent() {
            title = desc = advice = error = INVALID_ID;
            adviceItems = new ArrayList<Integer>();
        }
        public MessageContent setTitle(int id) {
            title = id;
            return this;
        }
        public MessageContent setDescription(int id) {
            desc = id;
            return this;
        }
        public MessageContent setAdvice(int id) {
            advice = id;
            return this;
        }
        public MessageContent setError(int id) {
            error = id;
            return this;
        }
        public MessageContent addAdviceItem(int id){
            adviceItems.add(id);
            return this;
        }
        public int getTitle() {
            return title;
        }
        public int getDescription() {
            return desc;
        }
        public int getAdvice() {
            return advice;
        }
        public int getError() {
            return error;
        }
        public ArrayList<Integer> getAdviceItems(){
            // Returns the list itself, so changes made by a caller show up in this content.
            return adviceItems;
        }
        public boolean hasAdvice() {
            return advice != INVALID_ID;
        }
        public boolean hasAdviceItems() {
            return adviceItems.size() > 0;
        }
    }
    //===== End: MessageContent
    
    
    //===== Begin: HtmlDocument utility classes
    private class HtmlDocument {
        private StringBuilder sb;
        
        public HtmlDocument() {
            sb = new StringBuilder();
        }
        @Override
        public String toString() {
            return sb.toString();
        }
        public void addHtmlBegin() {
            sb.append("<html>");
        }
        public void addHtmlEnd() {
            sb.append("</html>");
        }
        public void addHtmlBodyBegin() {
            sb.append("<body>");        
        }
        public void addHtmlBodyEnd() {
            sb.append("</body>");        
        }
        /**
         * Each title is rendered as an h3 followed by a full-width horizontal rule in colorStr.
         */
        public void addHtmlHeader(int id) {
            sb.append("<h3>").append(NookWifiNotificationDialog.this.getString(id)).append("</h3>");
            sb.append("<hr color=\"" + colorStr + "\" width=\"100%\">");
        }
        public void addHtmlParagraph(int id) {
            addHtmlParagraph(NookWifiNotificationDialog.this.getString(id));
        }
        /**
         * The error string is passed as the format argument of R.string.error, and the formatted
         * sentence is added as its own paragraph.
         */
        public void addHtmlParagraphError(int id) {
            String errorCode = NookWifiNotificationDialog.this.getString(id);
            addHtmlParagraph(NookWifiNotificationDialog.this.getString(R.string.error, errorCode));
        }
        public void addHtmlOrderedListBegin() {
            sb.append("<ol>");
        }
        public void addHtmlOrderedListEnd() {
            sb.append("</ol>");
        }
        /**
         * Items are written as an opening li with no closing tag, so each ends where the next item
         * or the closing ol begins.
         */
        public void addHtmlOrderedListItem(int id) {
            sb.append("<li>").append(NookWifiNotificationDialog.this.getString(id));
        }
        private void addHtmlParagraph(String paragraph) {
            sb.append("<p>").append(paragraph).append("</p>");
        }
    }
    
    private class HtmlDocBuilder {
        private HtmlDocument htmlDoc;
        private MessageContent content;
        public HtmlDocBuilder(MessageContentManager manager) {
            // Calling getContent here runs the manager's populateMessage if it has not run yet, so
            // content is complete before any HTML is built.
            content = manager.getContent();
        }
        public HtmlDocument getDocument() {
            // The document is built on the first call only; later calls return the same
            // HtmlDocument without appending anything more.
            if (htmlDoc == null) {
                htmlDoc = new HtmlDocument();
                buildHtml();
            }
            return htmlDoc;
        }

        /**
         * The order of these calls is the order of the page; for an id of 7 this gives h3, hr,
         * description paragraph, advice paragraph, then error paragraph, all inside html and body.
         */
        private void buildHtml() {
            htmlDoc.addHtmlBegin();
            htmlDoc.addHtmlBodyBegin();
            processTitle();
            processDescription();
            processAdvice();
            processError();
            htmlDoc.addHtmlBodyEnd();
            htmlDoc.addHtmlEnd();
        }
        private void processTitle() {
            htmlDoc.addHtmlHeader(content.getTitle());
        }
        private void processDescription() {
            htmlDoc.addHtmlParagraph(content.getDescription());
        }
        private void processAdvice() {
            processAdviceLine();
            processAdviceListItems();            
        }
        private void processAdviceLine() {
            if (content.hasAdvice()) {
                htmlDoc.addHtmlParagraph(content.getAdvice());
            }        
        }
        /**
         * With no items no ol tags are written at all, so messages without list advice have no
         * empty list.
         */
        private void processAdviceListItems() {
            if (content.hasAdviceItems()) {
                ArrayList<Integer> adviceList = content.getAdviceItems();
                Integer ref;
                htmlDoc.addHtmlOrderedListBegin();
                for (int idx = 0; idx < adviceList.size(); idx++) {
                    ref = adviceList.get(idx);
                    htmlDoc.addHtmlOrderedListItem(ref.intValue());
                }
                htmlDoc.addHtmlOrderedListEnd();
            }        
        }
        /**
         * Added for every message, since no shown manager leaves the error id unset.
         */
        private void processError() {
            htmlDoc.addHtmlParagraphError(content.getError());
        }        
    }
    //===== End: HtmlDocument utility classes
}
