/*
 * Supplies the request machinery shared by loaders: a subclass sets a URL, then execute or
 * executePost runs the request on a new thread through one static HTTP client and stores the body
 * for the subclass's getResult to parse. Each start first cancels the current request, then either
 * starts a worker or reports onFail right away when no network is active. The worker reads the
 * body, keeps the text from the first '{' to the last '}', stores it only if it is still the
 * current request thread, and reports onSucess or onFail on that worker thread. startExecuting and
 * endExecuting form a separate synchronized busy flag.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public abstract class BaseHttpLoader
{
  /**
   * Subclasses put this host at the front of their query strings.
   */
  protected static String BACKEND_SERVICE_HOST = "http://search.yahoo.com/mobile/app";

  /**
   * Milliseconds; getClient uses it for both the connect timeout and the socket read timeout.
   */
  protected static int HTTP_TIME_OUT = 60 * 1000;

  // initialized after HTTP_TIME_OUT so the client picks up the timeout
  private static HttpClient mHttpClient = getClient();
  
  /**
   * The worker reads this field when it runs, not when execute is called.
   */
  protected String mUrl;
  
  /**
   * The request thread whose result still counts; cancel() and a new execute replace it, and a
   * replaced thread neither stores its response nor calls back.
   */
  protected volatile Thread mHttpGetThread;

  /**
   * May be null; every callback call in this class checks for null first.
   */
  protected ILoaderCallBack mLoaderCallBack;

  protected Context mContext;

  /**
   * Holds the trimmed JSON text of the last accepted response; a failed request does not clear it.
   */
  private String mResponse;
  
  /**
   * Read and written only under this object's lock, through startExecuting and endExecuting.
   */
  private boolean mExecuting = false;
  
  public BaseHttpLoader(Context context)
  {
    mContext = context;
  }
  
  public void setCallback(ILoaderCallBack callback)
  {
    mLoaderCallBack = callback;
  }

  /**
   * A network that is still connecting counts as available; a missing connectivity service or no
   * active network gives false.
   */
  public boolean isNetworkAvailable()
  {
    ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean available = false;
    if (conManager != null)
    {
      NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
      if (networkInfo != null)
      {
        available = networkInfo.isConnectedOrConnecting();
      }
    }
    return available;
  }

  /**
   * Runs once from the static initializer and again only if the shared client is found null. The
   * thread-safe connection manager lets concurrent loader threads share the one client; only the
   * http scheme on port 80 is registered.
   */
  public static HttpClient getClient()
  {
    HttpParams params = new BasicHttpParams();
    params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIME_OUT);
    params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIME_OUT);
    HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT);
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);    
    HttpClient httpClient = new DefaultHttpClient(cm, params);
    return httpClient;
  }

  public String getUrl()
  {
    return mUrl;
  }

  public void setUrl(String url)
  {
    mUrl = url;
  }

  protected String getResponse()
  {
    return mResponse;
  }

  public void setResponse(String response)
  {
    mResponse = response;
  }

  public Context getContext()
  {
    return mContext;
  }

  /**
   * Use this method when adding more loaders
   * 
   * @return result
   */
  public abstract Object getResult();
  
  /**
   * Set up basic http get execution. Using other methods if other HTTP requests are needed
   * Ex: post, etc, ...etc.
   */
  public void execute()
  {
    // cancel() also fires onCancel, so the callback sees onCancel before every new request, even
    // when nothing was running.
    cancel();
    if (isNetworkAvailable())
    {
      mHttpGetThread = new Thread()
      {
        @Override
        public void run()
        {
          boolean isSuccess = false;
          try
          {
            // Exceptions thrown out of the request, such as the substring failure on a body with
            // no braces, count as failure.
            isSuccess = executeHttpGet(mUrl);
          }
          catch (Exception e)
          {
            isSuccess = false;
          }
          if (mHttpGetThread != this)
          {
            return;
          }
          if (isSuccess)
          {
            if (mLoaderCallBack != null)
            {
              mLoaderCallBack.onSucess();
            }
          }
          else
          {
            if (mLoaderCallBack != null)
            {
              mLoaderCallBack.onFail();
            }
          }
        }
      };
      mHttpGetThread.start();
    }
    else
    {
      // With no active network, the failure is reported synchronously on the calling thread.
      if (mLoaderCallBack != null)
      {
        mLoaderCallBack.onFail();
      }
    }
  }

  /**
   * Helper to execute the HTTP post
   * 
   * @param keyAndValues
   *            post key and values
   */
  public void executePost(final HashMap<String, String> keyAndValues)
  {
    // Same flow as execute, except the worker posts keyAndValues as a form body.
    cancel();
    if (isNetworkAvailable())
    {
      mHttpGetThread = new Thread()
      {
        @Override
        public void run()
        {
          boolean isSuccess = false;
          try
          {
            isSuccess = executeHttpPost(mUrl, keyAndValues);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            isSuccess = false;
          }
          if (mHttpGetThread != this)
          {
            return;
          }
          if (isSuccess)
          {
            if (mLoaderCallBack != null)
            {
              mLoaderCallBack.onSucess();
            }
          }
          else
          {
            if (mLoaderCallBack != null)
            {
              mLoaderCallBack.onFail();
            }
          }
        }
      };
      mHttpGetThread.start();
    }
    // Network not available
    else
    {
      if (mLoaderCallBack != null)
      {
        mLoaderCallBack.onFail();
      }
    }
  }

  /**
   * Logs mUrl but posts to the url argument; returns true only for a 200 response whose body was
   * read while this thread was still the current request thread.
   */
  protected boolean executeHttpPost(final String url, final HashMap<String, String> keyAndValues)
  {
    android.util.Log.d("AppSearch",String.format("HttpPost=%s",mUrl));
    BufferedReader in = null;
    StringBuilder sb = new StringBuilder();
    try
    {
      if(mHttpClient == null)
      {
        mHttpClient = getClient();
      }
      
      HttpPost request = new HttpPost(url);
      request.addHeader("Authorization", "Basic YOUR_CREDENTIALS");
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
      // Form fields follow HashMap iteration order, which is unspecified; the list capacity of 2
      // is only a sizing hint.
      for (String key : keyAndValues.keySet())
      {
        nameValuePairs.add(new BasicNameValuePair(key, keyAndValues.get(key)));
      }
      request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      HttpResponse response = mHttpClient.execute(request);
      if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode())
      {
        // Read to the end, so the connection goes back to the pool.
        EntityUtils.consume(response.getEntity());
        return false;
      }
      in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
      
      // The body is decoded as UTF-8 and read in chunks of up to 20480 characters.
      CharBuffer bos = CharBuffer.allocate(20480);
      try
      {
        while (in.read(bos) != -1)
        {
          bos.flip();
          sb.append(bos.toString());
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
        in.close();
        return false;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
      return false;
    }

    if (in != null)
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return false;
      }
    }

    // Trims any wrapper around the JSON: for "cb({"a":1});" the first '{' is at 3 and the last '}'
    // at 9, so substring(3, 10) keeps {"a":1}.
    int jstar = sb.indexOf("{");
    int jend = sb.lastIndexOf("}") + 1;
    // Checked after the download, so a request replaced while still reading returns false and
    // leaves the stored response untouched.
    if (mHttpGetThread != Thread.currentThread())
    {
      return false;
    }
    // With no '{' jstar is -1 and substring throws; the exception reaches run(), which reports
    // failure.
    setResponse(sb.substring(jstar, jend));
    return true;
  }

  /**
   * Cancel the http request
   */
  public void cancel()
  {
    // Interrupting does not by itself stop a blocking read; clearing the field below is what makes
    // the old worker drop its result and skip its callbacks.
    try
    {
      if (mHttpGetThread != null)
      {
        mHttpGetThread.interrupt();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    mHttpGetThread = null;
    // onCancel fires even when no request was active.
    if (mLoaderCallBack != null)
    {
      mLoaderCallBack.onCancel();
    }
  }

  /**
   * Set up http get
   * 
   * @param url
   *            url
   * 
   * @throws Exception
   *             exception
   * @return result
   */
  private boolean executeHttpGet(final String url) throws Exception
  {
    // Same steps as executeHttpPost but with a GET; I/O and URI errors are caught inside and
    // return false, so only the trimming step can throw to run().
    android.util.Log.d("AppSearch",String.format("HttpGet=%s",mUrl));
    BufferedReader in = null;
    StringBuilder sb = new StringBuilder();
    try
    {
      if(mHttpClient == null)
      {
        mHttpClient = getClient();
      }
      HttpGet request = new HttpGet();
      request.addHeader("Authorization", "Basic YOUR_CREDENTIALS");
      // A malformed URL raises URISyntaxException, which the handler below turns into false.
      request.setURI(new URI(url));
      HttpResponse response = mHttpClient.execute(request);
      if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode())
      {
        // Read to the end, so the connection goes back to the pool.
        EntityUtils.consume(response.getEntity());
        return false;
      }
      in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
      
      CharBuffer bos = CharBuffer.allocate(20480);
      try
      {
        while (in.read(bos) != -1)
        {
          bos.flip();
          sb.append(bos.toString());
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
        in.close();
        return false;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
      return false;
    }

    if (in != null)
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return false;
      }
    }

    // Keeps the text from the first '{' to the last '}', as in executeHttpPost.
    int jstar = sb.indexOf("{");
    int jend = sb.lastIndexOf("}") + 1;
    if (mHttpGetThread != Thread.currentThread())
    {
      return false;
    }
    setResponse(sb.substring(jstar, jend));
    return true;
  }
  
  /**
   * Returns true only to the caller that switches the flag from false to true; later callers get
   * false until endExecuting resets it.
   */
  protected synchronized boolean startExecuting()
  {
	  boolean isExecutable = false;
	  if(!mExecuting)
	  {
		  mExecuting = true;
		  isExecutable = true;  
	  }
	  return isExecutable;
  }
  
  /**
   * Must follow each successful startExecuting, or every later startExecuting keeps returning
   * false.
   */
  protected synchronized void endExecuting()
  {
	  mExecuting = false;
  }
}
