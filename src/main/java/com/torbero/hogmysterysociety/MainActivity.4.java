package com.torbero.hogmysterysociety;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import com.sysafen.connector.FGLConnector;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torbero.hogmysterysociety.util.IabHelper;
import com.torbero.hogmysterysociety.util.IabResult;
import com.torbero.hogmysterysociety.util.Purchase;
import java.util.HashMap;
import java.util.Map;
import org.cocos2dx.lib.Cocos2dxActivity;


public class MainActivity  extends Cocos2dxActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    
	public static MainActivity mainActivity;
    private IabHelper iabHelper;
    private GoogleApiClient mGoogleApiClient;
	private String pendingBonus;
    boolean cancelledGooglePlayThisSession;
	
	
	
	// handle purchases
	
	public void addCurrency(long amount)
	{
    	SharedPreferences preferencesG = getSharedPreferences("DEFAULT", 0);
    	String curCurrency =  preferencesG.getString("CURRENCY", "0");
    	
    	// add the bonus!
		int bonus = Integer.parseInt(pendingBonus);
    	int actualBonus = (int) ((bonus / (double) 100) * (int) amount);
    	if (actualBonus < 0)
   		{
    		actualBonus = 0;
   		}

    	doNoMoreAds();

    	
    	Long curCurrencyL = Long.parseLong(curCurrency);
    	curCurrencyL += amount;
        curCurrencyL += actualBonus;
    	
        SharedPreferences preferences = getSharedPreferences("DEFAULT", 0);
        preferences.edit().putString("CURRENCY", String.valueOf(curCurrencyL)).commit();
        
        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(curCurrencyL));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", String.valueOf(0));
        runOnGLThread(new Runnable()
		{
            @Override
            public void run()
            {
            	callCocosFunction("currencyPurchased", params);
            }
        });
	}
	
	public void addGems(long amount)
	{
    	SharedPreferences preferencesG = getSharedPreferences("DEFAULT", 0);
    	String curCurrency =  preferencesG.getString("GEMS", "0");
    	
    	// add the bonus!
		int bonus = Integer.parseInt(pendingBonus);
    	int actualBonus = (int) ((bonus / (double) 100) * (int) amount);
    	if (actualBonus < 0)
   		{
    		actualBonus = 0;
   		}

    	doNoMoreAds();
    	
    	Long curCurrencyL = Long.parseLong(curCurrency);
    	curCurrencyL += amount;
        curCurrencyL += actualBonus;
    	
        SharedPreferences preferences = getSharedPreferences("DEFAULT", 0);
        preferences.edit().putString("GEMS", String.valueOf(curCurrencyL)).commit();
        
        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(curCurrencyL));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", String.valueOf(1));
        runOnGLThread(new Runnable()
		{
            @Override
            public void run()
            {
            	callCocosFunction("currencyPurchased", params);
            }
        });
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    	callCocosFunction("pressedBack", new HashMap<String, String>());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK )
        {
            // do something on back.
        	callCocosFunction("pressedBack", new HashMap<String, String>());
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                
            	callCocosFunction("pressedBack", new HashMap<String, String>());
                return super.dispatchKeyEvent(event);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);                                 
    }

    
	
	// achievements
	
	public void unlockAchievement(final Map<String, Object> params)
	{
		if (mGoogleApiClient != null)
		{
			if (mGoogleApiClient.isConnected())
			{
				int index = Integer.parseInt((String) params.get("index"));
				switch (index)
				{
					case 0:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_object_finder));
						break;
					}
					case 1:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_item_dealer));
						break;
					}
					case 2:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_master_collector));
						break;
					}
					case 3:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_hint_collector));
						break;
					}
					case 4:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_potion_addict));
						break;
					}
					case 5:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_super_sleuth));
						break;
					}
					case 6:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_master_of_gifts));
						break;
					}
					case 7:
					{
						Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_beloved));
						break;
					}
				}
			}
			else
			{
				activateGooglePlay(new SuccessFailureHandler()
				{
					@Override
					public void success(Object o)
					{
						unlockAchievement(params);
					}
					@Override
					public void failure(Object o)
					{
						cancelledGooglePlayThisSession = true;
					}
				});
			}
		}
	}
	
	public void postScore(final Map<String, Object> params)
	{
		if (mGoogleApiClient != null)
		{
			if (mGoogleApiClient.isConnected())
			{
				int level = Integer.parseInt((String) params.get("level"));
				String scoreString = (String) params.get("score");
				if (scoreString == null)
				{
					scoreString = "0";
				}

		        Long score = Long.parseLong(scoreString);
		        
		        String scene = "scene" + String.valueOf(level);

		        // 19 total episodes
		        switch(level)
		        {
		        	case 0:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_paris), score);
		        		break;
		        	}
		        	case 1:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_london), score);
		        		break;
		        	}
		        	case 2:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_venice), score);
		        		break;
		        	}
		        	case 3:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_athens), score);
		        		break;
		        	}
		        	case 4:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_berlin), score);
		        		break;
		        	}
		        	case 5:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_istanbul), score);
		        		break;
		        	}
		        	case 6:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_barcelona), score);
		        		break;
		        	}
		        	case 7:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_budapest), score);
		        		break;
		        	}
		        	case 8:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_amsterdam), score);
		        		break;
		        	}
		        	case 9:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_kiev), score);
		        		break;
		        	}
		        	case 10:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_new_york), score);
		        		break;
		        	}
		        	case 11:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_rio_de_janeiro), score);
		        		break;
		        	}
		        	case 12:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_tokyo), score);
		        		break;
		        	}
		        	case 13:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_prague), score);
		        		break;
		        	}
		        	case 14:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_los_angeles), score);
		        		break;
		        	}
		        	case 15:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_mexico_city), score);
		        		break;
		        	}
		        	case 16:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_chicago), score);
		        		break;
		        	}
		        	case 17:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_dublin), score);
		        		break;
		        	}
		        	case 18:
		        	{
		        		Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_boston), score);
		        	}
		        	default:
		        		break;
		        }
			}
			else
			{
				activateGooglePlay(new SuccessFailureHandler()
				{
					@Override
					public void success(Object o)
					{
						postScore(params);
					}
					@Override
					public void failure(Object o)
					{
						cancelledGooglePlayThisSession = true;
					}
				});
			}
		}
	}
	
	public void showLeaderboard(final Map<String, Object> params)
	{
		if (mGoogleApiClient != null)
		{
			if (mGoogleApiClient.isConnected())
			{
				int level = Integer.parseInt((String) params.get("level"));

				// 19 total episodes
				switch(level)
				{
		        	case 0:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_paris)), 9031);
		        		break;
		        	}
		        	case 1:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_london)), 9031);
		        		break;
		        	}
		        	case 2:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_venice)), 9031);
		        		break;
		        	}
		        	case 3:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_athens)), 9031);
		        		break;
		        	}
		        	case 4:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_berlin)), 9031);
		        		break;
		        	}
		        	case 5:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_istanbul)), 9031);
		        		break;
		        	}
		        	case 6:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_barcelona)), 9031);
		        		break;
		        	}
		        	case 7:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_budapest)), 9031);
		        		break;
		        	}
		        	case 8:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_amsterdam)), 9031);
		        		break;
		        	}
		        	case 9:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_kiev)), 9031);
		        		break;
		        	}
		        	case 10:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_new_york)), 9031);
		        		break;
		        	}
		        	case 11:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_rio_de_janeiro)), 9031);
		        		break;
		        	}
		        	case 12:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_tokyo)), 9031);
		        		break;
		        	}
		        	case 13:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_prague)), 9031);
		        		break;
		        	}
		        	case 14:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_los_angeles)), 9031);
		        		break;
		        	}
		        	case 15:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_mexico_city)), 9031);
		        		break;
		        	}
		        	case 16:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_chicago)), 9031);
		        		break;
		        	}
		        	case 17:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_dublin)), 9031);
		        		break;
		        	}
		        	case 18:
		        	{
		        		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_boston)), 9031);
		        	}
		        	default:
		        		break;
		        }
			}
			else
			{
				activateGooglePlay(new SuccessFailureHandler()
				{
					@Override
					public void success(Object o)
					{
						showLeaderboard(params);
					}
					@Override
					public void failure(Object o)
					{
						cancelledGooglePlayThisSession = true;
					}
				});
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
    }
    
    private double getPrice(String identifier)
    {
    	double result = 0.00;
    	if (identifier != null)
    	{
    		if (identifier.equals("hog2coins15000"))
    			result = 4.99;
    		else if (identifier.equals("hog2coins31750"))
    			result = 9.99; 
    		else if (identifier.equals("hog2coins64500"))
    			result = 19.99;
    		else if (identifier.equals("hog2coins131250"))
    			result = 39.99;
    		else if (identifier.equals("hog2coins350000"))
    			result = 99.99;
    		else if (identifier.equals("hog2gems44"))
    			result = 4.99;
    		else if (identifier.equals("hog2gems93"))
    			result = 9.99;
    		else if (identifier.equals("hog2gems190"))
    			result = 19.99;
    		else if (identifier.equals("hog2gems395"))
    			result = 39.99;
    		else if (identifier.equals("hog2gems999"))
    			result = 99.99;
    		else if (identifier.equals("rollhog2packenergy"))
    			result = 9.99;
    		else if (identifier.equals("rollhog2packenergyitems"))
    			result = 2.99;
    		else if (identifier.equals("rollhog2packlevels"))
    			result = 19.99;
    		else if (identifier.equals("rollhog2packchests"))
    			result = 9.99;
    		else if (identifier.equals("rollhog2packhints"))
    			result = 7.99;
    		else if (identifier.equals("rollhog2packavatar"))
    			result = 2.99;
    		else if (identifier.equals("rollhog2packregen"))
    			result = 9.99;
    		else if (identifier.equals("rollhog2packcurrency"))
    			result = 9.99;
    		else if (identifier.equals("rollhog2packone"))
    			result = 0.99;
    		else if (identifier.equals("rollhog2packtwo"))
    			result = 2.99;
    		else if (identifier.equals("rollhog2packthree"))
    			result = 9.99;
    		else if (identifier.equals("rollhog2packlimitedkeys3"))
    			result = 2.99;
    		else if (identifier.equals("rollhog2packlimitedkeys5"))
    			result = 4.99;
    		else if (identifier.equals("rollhog2packlimitedkeys10"))
    			result = 9.99;
    		else if (identifier.equals("rollhog2packlimitedkeys15"))
    			result = 14.99;
    	}
    	
    	return result;
    }

    public void buySalePack(Map<String, Object> params)
	{
    	final Object packName = params.get("packName");
    	final String identifier = "rollhog2" + packName;
    	
    	runOnGLThread(new Runnable()
		{
            @Override
            public void run()
            {
            	 try
                 {
            		 if (!iabHelper.mAsyncInProgress)
                	 {
	                     mainActivity.iabHelper.launchPurchaseFlow(mainActivity, identifier, 171717, new IabHelper.OnIabPurchaseFinishedListener() {
	
	                         // Callback for when a purchase is finished
	                         public void onIabPurchaseFinished(IabResult result, final Purchase info)
	                         {
	                             // response 7: item already owned
	                             if (result != null && (result.isSuccess() || result.getResponse() == 7))
	                             {
	                             	if (result.isSuccess())
	                             	{
	                             		mainActivity.packPurchased(identifier);
	                             		
	                             		FGLConnector.reportPurchase(identifier, getPrice(identifier));
	                             	}
	                             	
	                             	if (info != null)
	                             	{
	                            		mainActivity.iabHelper.consumeAsync(info, null);
	                             	}
	                             }
	                         }
	                     }, getUserId_2());
                	 }
            	}
            	catch (java.lang.IllegalStateException e)
            	{
            	    
            	}
            }
        });


	}

    public void purchaseCoins(Map<String, Object> params)
	{
        final String amount = (String) params.get("amount");
        final String identifier = "hog2coins" + amount;
        pendingBonus = (String) params.get("bonus");
        
    	runOnGLThread(new Runnable()
		{
            @Override
            public void run()
            {
            	 try
                 {
            		 if (!mainActivity.iabHelper.mAsyncInProgress)
                	 {
	                     iabHelper.launchPurchaseFlow(mainActivity, identifier, Integer.parseInt(amount), new IabHelper.OnIabPurchaseFinishedListener() {
	
	                         // Callback for when a purchase is finished
	                         public void onIabPurchaseFinished(IabResult result, final Purchase info)
	                         {
	                             // response 7: item already owned
	                             if (!result.isSuccess() && result.getResponse() != 7)
	                             {
                            		runOnGLThread(new Runnable()
            				    	{
            				            @Override
            				            public void run()
            				            {
            				            	callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
            				            }
            				        });
	                             }					
	                             else
	                             {
	                             	if (result.isSuccess())
	                             	{
	                             		mainActivity.addCurrency(Integer.parseInt(amount));
	                             	}
	                             	
	                             	if (info != null)
	                             	{
	                            		mainActivity.iabHelper.consumeAsync(info, null);
	                             	}
	                             }
	                         }
	                     }, getUserId_2());
                	 }
            	}
            	catch (java.lang.IllegalStateException e)
            	{
            	    
            	}
            }
        });
	}
	
	public void purchaseGems(Map<String, Object> params)
	{
        final String amount = (String) params.get("amount");
        final String identifier = "hog2gems" + amount;
        pendingBonus = (String) params.get("bonus");
        
    	runOnGLThread(new Runnable()
		{
            @Override
            public void run()
            {
            	 try
                 {
            		 if (!iabHelper.mAsyncInProgress)
                	 {
	                     mainActivity.iabHelper.launchPurchaseFlow(mainActivity, identifier, Integer.parseInt(amount), new IabHelper.OnIabPurchaseFinishedListener() {
	
	                         // Callback for when a purchase is finished
	                         public void onIabPurchaseFinished(IabResult result, final Purchase info)
	                         {
	                             // response 7: item already owned
	                             if (!result.isSuccess() && result.getResponse() != 7)
	                             {
                            		runOnGLThread(new Runnable()
            				    	{
            				            @Override
            				            public void run()
            				            {
            				            	callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
            				            }
            				        });
	                             }					
	                             else
	                             {
	                             	if (result.isSuccess())
	                             	{
	                             		mainActivity.addGems(Integer.parseInt(amount));
	                             	}
	                             	
	                             	if (info != null)
	                             	{
	                            		mainActivity.iabHelper.consumeAsync(info, null);
	                             	}
	                             }
	                         }
	                     }, getUserId_2());
                	 }
            	}
            	catch (java.lang.IllegalStateException e)
            	{
            	    
            	}
            }
        });
	}

	public abstract class SuccessFailureHandler {
		public abstract void success(Object o);
		public abstract void failure(Object o);
	}
}
