/*
 * Caches Drawables by string key through soft references, so the garbage collector may clear an
 * image under memory pressure and every lookup must handle a cleared entry. Misses are loaded on
 * one background worker thread through listener callbacks, and each result is posted to a Handler
 * on the thread that made the first request. Each request is a Carrier kept in a per-view pending
 * map guarded by a lock. The worker takes work from that map, fills in the drawable, caches it and
 * posts it, and results whose view tag no longer matches the requested position are dropped. The
 * worker field is shared by the three queueing methods, so whichever runs first decides which loop
 * serves all later requests.
 */
package com.library.zts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ZTSDrawableManager {

	public static int DROP_SOME_CACHE_SIZE = 100;
	/**
	 * The bulk preload stops once the cache holds this many entries (150 by default).
	 */
	public static int MAX_CACHE_SIZE = 150;
    /**
     * A lookup can find an entry whose drawable has already been reclaimed; the callers below
     * remove such entries and reload. The field is not final because freeSomeMemory swaps in a new
     * map.
     */
    private Map<String, ZTSSoftReference> drawableMap = new HashMap<String, ZTSSoftReference>();
    private final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Only fetchDrawableOnThreadForAnyView reads this. When it is true, a cache hit is discarded
     * and reloaded.
     */
    public boolean doNotCacheImage = false;
    
    private synchronized void safeDrawableMapPut(String key, ZTSSoftReference value){
    	drawableMap.put(key, value);
    }
    public synchronized void safeDrawableMapRemove(String key){
    	drawableMap.remove(key);
    }
    private synchronized ZTSSoftReference safeDrawableMapGet(String key){
    	return drawableMap.get(key);
    }
    
    /**
     * Adds no state to SoftReference. get() returns null once the collector has cleared the
     * drawable.
     */
    private class ZTSSoftReference extends SoftReference<Drawable> {
    	///currently empty, can be used to contain more params
        public ZTSSoftReference(Drawable referent, ReferenceQueue<? super Drawable> q) {
            super(referent, q);
        }
        public ZTSSoftReference(Drawable referent) {
        	super(referent);
        }
    }
    
    /**
     * One load request. key and passData say what to load, anyView and position say where it goes,
     * and dr receives the result on the worker thread.
     */
    public class Carrier {
    	public Drawable dr;
    	public String key;
    	public View anyView;
    	public int position;
    	public Object passData;
    }
    
    /**
     * Keyed by view, so each view has at most one pending request and a newer one replaces the
     * older one. For example, a row view asked for position 3 and then for 17 before the worker
     * runs loads only 17.
     */
    private final Map<View, Carrier> todoList = new HashMap<View, Carrier>();
    
    private OnPerformActionListener mOnPerformActionListener;
    /**
     * Runs on the worker thread and produces the drawable for a key. A null result is not cached.
     * The worker calls it without a null check, so it must be set before queueing.
     */
    public interface OnPerformActionListener {
    	public Drawable onPerformAction(Context context, String key, Object passData);
    }
    public void setOnPerformActionListener(OnPerformActionListener onPerformActionListener) {
        mOnPerformActionListener = onPerformActionListener;
    }
    
    private OnPerformMultiActionListener mOnPerformMultiActionListener;
    /**
     * Receives a whole batch and is expected to set dr on each Carrier. The worker then caches the
     * non-null results and posts every carrier.
     */
    public interface OnPerformMultiActionListener {
    	public void onPerformMultiAction(ArrayList<Carrier> alCarriers);
    }
    public void setOnPerformMultiActionListener(OnPerformMultiActionListener onPerformMultiActionListener) {
        mOnPerformMultiActionListener = onPerformMultiActionListener;
    }
   
    private OnShowImageListener mOnShowImageListener;
    /**
     * Runs on the Handler's thread to put a drawable into a view. This class ignores the returned
     * value.
     */
    public interface OnShowImageListener {
    	public Drawable onShowImage(Context context, Drawable dr, View imageView, Object passData);
    }
    public void setOnShowImageListener(OnShowImageListener onShowImageListener) {
        mOnShowImageListener = onShowImageListener;
    }
    
    ////////////////////////////////////////////////////////
    public OnBulkListener mOnBulkListener;
    /**
     * Can supply a replacement cursor for the bulk preload.
     */
    public interface OnBulkListener {
    	public Cursor onBulk(Context context);
    }
    
        
    /**
     * Synchronous lookup. A live cached drawable is returned at once, and a cleared entry is
     * removed before loading from fetch(key) and caching the result.
     */
    public Drawable fetchDrawable(String key) {
        ZTSSoftReference softReferenceDrawable = drawableMap.get(key);
        if (softReferenceDrawable != null){
        	Drawable drawable = softReferenceDrawable.get();
        	if (drawable != null){
        		return drawable;
        	}else{
        		drawableMap.remove(key);
        	}
        }
        try {
            Drawable drawable = Drawable.createFromStream(this.fetch(key), "src");
            ZTSSoftReference softRef = new ZTSSoftReference(drawable);
            drawableMap.put(key, softRef);
            return softRef.get();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * On a cache hit the drawable is set immediately. Otherwise each call starts its own thread
     * running fetchDrawable and posts the result back.
     */
    public void NOTTHRESDSAFEfetchDrawableOnThread(final String urlString, final ImageView imageView) {
    	
    	ZTSSoftReference softReferenceDrawable = drawableMap.get(urlString);
        if (softReferenceDrawable != null){
        	Drawable drawable = softReferenceDrawable.get();
        	if (drawable != null){
        		imageView.setImageDrawable(softReferenceDrawable.get());
        		return;
        	}else{
        		drawableMap.remove(urlString);
        	}
        }
    	
        // new Handler() binds to the calling thread's Looper, so handleMessage runs there. The
        // caller must therefore be on a Looper thread, normally the main thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageView.setImageDrawable((Drawable) message.obj);
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(urlString);
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };
        thread.start();
    }
    
    /**
     * Starts as true, so a failure while locking reports an empty list and the worker waits
     * instead of spinning.
     */
    private boolean safeGetTodoListEmpty(){
    	boolean result = true;
    	try{
	    	lock.lock();
	        try{
	        	result = todoList.isEmpty();
	        } finally {
	            lock.unlock();
	        }
    	}catch (Exception e) {
    		ZTSPacket.log("safeGetTodoListEmpty", "xcept:" + e);
		}
    	return result;
    }
    
    private void safeTodoListPut(View anyView, String key, int position, Object passData){
    	try{
	    	lock.lock();
	        try{
	        	Carrier currenCarrier = todoList.get(anyView);
	        	if(currenCarrier == null){
	        		currenCarrier = new Carrier();
	        	}
	        	currenCarrier.dr = null; ///ebben itt nem hozzuk ossze, itt csak beteszujk
	        	currenCarrier.anyView = anyView;
	        	currenCarrier.position = position;
	        	currenCarrier.key = key;
	        	currenCarrier.passData = passData;
	        	todoList.put(anyView, currenCarrier);
	        } finally {
	            lock.unlock();
	        }
    	}catch (Exception e) {
    		ZTSPacket.log("safeTodoListPut", "xcept:" + e);
		}
    }
    
    /**
     * Created lazily and never cleared back to null. Its own monitor is used for wait/notify
     * between callers and the worker.
     */
    private Thread thread;
    
	/**
	 * Same flow as fetchDrawableOnThreadForAnyView, but the view must be an ImageView. The
	 * drawable is set directly, with no show listener and no out-of-memory retry.
	 */
	public void NOTTHREADSAFEfetchDrawableOnThreadFreestyle(final String key, final ImageView imageView, final int position) {
    	ZTSSoftReference softReferenceDrawable = drawableMap.get(key);
        if (softReferenceDrawable != null){
        	Drawable drawable = softReferenceDrawable.get();
        	if (drawable != null){
        		imageView.setImageDrawable(softReferenceDrawable.get());
        		return;
        	}else{
        		drawableMap.remove(key);
        	}
        }
        
		// The first request is queued before the worker starts, so its first iteration finds work.
		if(thread == null){
			
			safeTodoListPut(imageView, key, position, null);
			
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message message) {
	            	
	            	Carrier currenCarrier = (Carrier) message.obj;
	            	// The view's tag must be an Integer holding the position it is currently bound
	            	// to. For example, a carrier for position 5 reaching a view now tagged 12 is
	            	// dropped.
	            	int currentImageViewSetPosition = ((Integer) currenCarrier.anyView.getTag()).intValue();
					if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
	            		return;
	            	}
	            	
	                ((ImageView) currenCarrier.anyView).setImageDrawable(currenCarrier.dr);
	            }
	        };

			thread = new Thread(){
	 	        
	 	        @Override
	 	        public void run() {
			  	     // The loop never ends. An interrupt becomes a RuntimeException that the catch
			  	     // below logs, and then the loop continues.
			  	     while(true){

			  	      // waits until a caller puts a new item into the todoList and notifies
			  	      if(safeGetTodoListEmpty()) {
							try {
								synchronized(this){
		  	      			    try {
		  	      			        if(safeGetTodoListEmpty()) wait();
		  	      			    } catch (InterruptedException e) {
		  	      			        throw new RuntimeException(e);
		  	      			    }
		  	      			  }
							} catch (Exception e) {
								ZTSPacket.log("sleep exception", "e:" + e.getMessage() + " trace: " + Log.getStackTraceString(e));
							}
			  	      }
		  	      
			  	      View anyView = null;
			  	      Carrier currenCarrier = null; 
			  	      try{
			  	    	lock.lock();
				          try{
				        	  // Takes the first key in HashMap order, which is arbitrary rather
				        	  // than first-in-first-out. If the map is empty after a spurious
				        	  // wakeup, index 0 throws and is logged, the carrier stays null, and
				        	  // the loop goes round again.
				        	  anyView = (ImageView)todoList.keySet().toArray()[0];
				        	  currenCarrier = todoList.get(anyView);
				        	  todoList.remove(anyView); ///a currentCarrierben tárol informaciót, a todolistben nem, mert így ha közben updatelünk, nem baj
				          } finally {
				              lock.unlock();
				          }
			  	      }catch (Exception e) {
						ZTSPacket.log("getpack EXCEPTION:", "e:" + e);
					  }
		        		          
				  	if(currenCarrier == null){
				  		continue;
				  	}
				  	// Skips the load when the view was rebound while the request waited.
				  	int currentImageViewSetPosition = ((Integer) anyView.getTag()).intValue();
	            	if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
						continue;
	            	}
		  	          
		  	          Context context = ((ImageView) anyView).getContext();
		  	          currenCarrier.dr = mOnPerformActionListener.onPerformAction(context, currenCarrier.key, currenCarrier.passData);
		  	          if(currenCarrier.dr != null){
		  	        	  ZTSSoftReference softRef = new ZTSSoftReference(currenCarrier.dr);
		  	        	  drawableMap.put(currenCarrier.key, softRef); 
		  	          }
				  	  
				  	  // Checks again after the slow load, because the view may have been rebound
				  	  // in the meantime.
				  	  currentImageViewSetPosition = ((Integer) anyView.getTag()).intValue();
		            	if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
							continue;
		            	}
			            
		  	          // The Handler checks the tag a third time, because the view may be rebound
		  	          // while the message is queued.
		  	          Message message = handler.obtainMessage(1, currenCarrier);
		  	          handler.sendMessage(message);
			        }
	 	        }

			};
			thread.start();
		}else{
			safeTodoListPut(imageView, key, position, null);
			synchronized(thread){
		        thread.notify();
			}
		}
    }
	
	 ////////////////////////////////////////////////////////////////////////////
    
    private synchronized void freeSomeMemory(String[] except){
    	// Drops every cached entry by replacing the map, so softly held drawables lose their last
    	// reference from here, then requests a collection before the retry.
    	drawableMap = new HashMap<String, ZTSSoftReference>();
  	  	Runtime.getRuntime().gc();
    }
	
    /**
     * Returns true when served from cache, in which case the show listener runs synchronously on
     * the caller's thread. Otherwise the request is queued and false is returned.
     */
    public boolean fetchDrawableOnThreadForAnyView(final String key, final View anyView, final int position, final Object passData) {
    	
    	boolean dontCache = false;
    	
    	ZTSSoftReference softReferenceDrawable = safeDrawableMapGet(key);
        if (softReferenceDrawable != null){
        	Drawable drawable = softReferenceDrawable.get();
        	// With doNotCacheImage set, even a live hit falls through to removal and reload.
        	if (drawable != null && doNotCacheImage == false){
        		if(mOnShowImageListener != null){
        			mOnShowImageListener.onShowImage(anyView.getContext(), softReferenceDrawable.get(), anyView, passData);
        		}
        		return true;
        	}else{
        		safeDrawableMapRemove(key);
        	}
        }
        
		if(thread == null){
			
			safeTodoListPut(anyView, key, position, passData);
			
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message message) {
	            	
	            	Carrier currenCarrier = (Carrier) message.obj;
	            	int currentImageViewSetPosition = ((Integer) currenCarrier.anyView.getTag()).intValue();
					if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
	            		return;
	            	}
					// anyView here is the parameter captured from the call that created the
					// Handler and supplies only the Context. The view that is updated is the
					// carrier's own view.
					if(mOnShowImageListener != null && anyView != null && currenCarrier != null){
						mOnShowImageListener.onShowImage(anyView.getContext(), currenCarrier.dr, currenCarrier.anyView, currenCarrier.passData);
					}
					
	            }
	        };

			thread = new Thread(){
	 	        
	 	        @Override
	 	        public void run() {
			  	    // Raises the worker to display priority so image loads keep up with scrolling.
			  	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			  	    while(true){

			  	      // waits until a caller puts a new item into the todoList and notifies
			  	      if(safeGetTodoListEmpty()) {
							try {
								synchronized(this){
		  	      			    try {
		  	      			        if(safeGetTodoListEmpty()) wait();
		  	      			    } catch (InterruptedException e) {
		  	      			        throw new RuntimeException(e);
		  	      			    }
		  	      			  }
							} catch (Exception e) {
								ZTSPacket.log("sleep exception", "e:" + e.getMessage() + " trace: " + Log.getStackTraceString(e));
							}
			  	      }
		  	      
			  	      View anyView = null;
			  	      Carrier currenCarrier = null; 
			  	      try{
			  	    	lock.lock();
				          try{
				        	  anyView = (View)todoList.keySet().toArray()[0];
				        	  currenCarrier = todoList.get(anyView);
				        	  todoList.remove(anyView); ///a currentCarrierben tárol informaciót, a todolistben nem, mert így ha közben updatelünk, nem baj
				          } finally {
				              lock.unlock();
				          }
			  	      }catch (Exception e) {
						ZTSPacket.log("getpack EXCEPTION:", "e:" + e);
					  }
		        		          
				  	if(currenCarrier == null){
				  		continue;
				  	}
				  	int currentImageViewSetPosition = ((Integer) anyView.getTag()).intValue();
	            	if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
						continue;
	            	}
		  	          
		  	          Context context = anyView.getContext();
		  	          
		  	        // On OutOfMemoryError the cache is cleared and the load is retried once. If
		  	        // the retry also fails, dr stays null from safeTodoListPut, nothing is cached,
		  	        // and the show listener still receives null.
		  	        try{
		  	        	currenCarrier.dr = mOnPerformActionListener.onPerformAction(context, currenCarrier.key, currenCarrier.passData);
			  	      }catch(OutOfMemoryError e){
	  	    	    	freeSomeMemory(new String[]{currenCarrier.key});
	  	    		    try{
	  	    		    	currenCarrier.dr = mOnPerformActionListener.onPerformAction(context, currenCarrier.key, currenCarrier.passData);
	  	    		    	///ha ezt se teljesitjuk, ugy érezzük h nem fér bele ennyibe ez a szép kép
	  	    		    }catch(OutOfMemoryError eInside){
	  	  
	  	    		    }
			  	        }
		  	          
		  	          if(currenCarrier.dr != null){
		  	        	  ZTSSoftReference softRef = new ZTSSoftReference(currenCarrier.dr);
		  	        	  safeDrawableMapPut(currenCarrier.key, softRef);
		  	          }
				  	  
				  	  currentImageViewSetPosition = ((Integer) anyView.getTag()).intValue();
		            	if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
							continue;
		            	}
			            
		  	          Message message = handler.obtainMessage(1, currenCarrier);
		  	          handler.sendMessage(message);
			        }
	 	        }

			};
			thread.start();
		}else{
			safeTodoListPut(anyView, key, position, passData);
			synchronized(thread){
		        thread.notify();
			}
		}
    	// Only ever false on this path.
    	return dontCache;
    }
	
	/**
	 * Batch variant. A cache hit ignores doNotCacheImage, and the worker hands all pending
	 * requests to the multi-action listener at once.
	 */
	public boolean fetchDrawableOnThreadForAnyViewMulti(final String key, final View anyView, final int position, final Object passData) {
    	
    	boolean dontCache = false;
    	
    	ZTSSoftReference softReferenceDrawable = safeDrawableMapGet(key); 
        if (softReferenceDrawable != null){
        	Drawable drawable = softReferenceDrawable.get();
        	if (drawable != null){
        		if(mOnShowImageListener != null){
        			mOnShowImageListener.onShowImage(anyView.getContext(), softReferenceDrawable.get(), anyView, passData);
        		}
        		return true;
        	}else{
        		safeDrawableMapRemove(key);
        	}
        }
        
		if(thread == null){
			
			safeTodoListPut(anyView, key, position, passData);
			
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message message) {
	            	
	            	Carrier currenCarrier = (Carrier) message.obj;
	            	int currentImageViewSetPosition = ((Integer) currenCarrier.anyView.getTag()).intValue();
					if(currentImageViewSetPosition != currenCarrier.position){ ///hooppá, ennek az appnak ez már nem kell
	            		return;
	            	}
					if(mOnShowImageListener != null && anyView != null && currenCarrier != null){
						mOnShowImageListener.onShowImage(anyView.getContext(), currenCarrier.dr, currenCarrier.anyView, currenCarrier.passData);
					}
					
	            }
	        };

			thread = new Thread(){
	 	        
	 	        @Override
	 	        public void run() {
			  	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			  	    // Reused across iterations and refilled under the lock each time.
			  	    ArrayList<Carrier> alCarriers = new ArrayList<Carrier>();
			  	    
			  	    while(true){
				  	      // waits until a caller puts a new item into the todoList and notifies
				  	      if(safeGetTodoListEmpty()) {
								try {
									synchronized(this){
			  	      			    try {
			  	      			        if(safeGetTodoListEmpty()) wait();
			  	      			    } catch (InterruptedException e) {
			  	      			        throw new RuntimeException(e);
			  	      			    }
			  	      			  }
								} catch (Exception e) {
									ZTSPacket.log("sleep exception", "e:" + e.getMessage() + " trace: " + Log.getStackTraceString(e));
								}
				  	      }
			  	      
				  	      int todoListsize = 0;
				  	      
				  	      try{
				  	    	lock.lock();
					          try{
					        	  // Drains all pending carriers in one step, so requests that
					        	  // arrive during the batch call start the next batch.
					        	  alCarriers.clear();
					        	  for(Carrier currentCarrier : todoList.values()){
					        		  
					        		  alCarriers.add(currentCarrier);
					        		  todoListsize++;
					        	  }
					        	  todoList.clear(); ///a currentCarrierben tárol informaciót, a todolistben nem, mert így ha közben updatelünk, nem baj
					          } finally {
					              lock.unlock();
					          }
				  	      }catch (Exception e) {
							ZTSPacket.log("getpack EXCEPTION:", "e:" + e);
						  }
			        		          
				  	    if(todoListsize > 0){
					  	  try{
					  		  // On OutOfMemoryError the cache is cleared and the whole batch is
					  		  // retried once. A second failure is logged and the batch is posted
					  		  // with whatever dr values were set.
					  		  mOnPerformMultiActionListener.onPerformMultiAction(alCarriers);
					  	  }catch(OutOfMemoryError e){
					  		ZTSPacket.log("fetchDrawableOnThreadForAnyViewMulti", "ERRO OutOfMemoryError: szabad?jjunk fel m?g");
					  		  
					  		freeSomeMemory(null);
					  	    try{
					  	    	mOnPerformMultiActionListener.onPerformMultiAction(alCarriers);
						  	    	///ha ezt se teljesitjuk, ugy érezzük h nem fér bele ennyibe ez a szép kép
						  	    }catch(OutOfMemoryError eInside){
						  	    	ZTSPacket.log("fetchDrawableOnThreadForAnyViewMulti", "ERRO OutOfMemoryError: na mostm? nem szaba?tgatunk mert nemmegy...");
						  	    }
						  	  }
				  	    	
					  	  // The worker makes no position check here, so only the Handler drops
					  	  // carriers for rebound views.
					  	  for(Carrier currenCarrier : alCarriers){
					  		  
					  		if(currenCarrier.dr != null){
			  	        	  ZTSSoftReference softRef = new ZTSSoftReference(currenCarrier.dr);
			  	        	  safeDrawableMapPut(currenCarrier.key, softRef);
			  	          }
					  		
					  		Message message = handler.obtainMessage(1, currenCarrier);
					  		handler.sendMessage(message);
					    
					  	  }
				  	    }
			        }
	 	        }

			};
			thread.start();
		}else{
			safeTodoListPut(anyView, key, position, passData);
			synchronized(thread){
		        thread.notify();
			}
		}
    	return dontCache;
    }

    ////////////////////////////////////////////////////////////////////////
    public void NOTTHRESSAFEfetchDrawableBulkOnThread(final Context context, final Cursor cursorData, final int drawableIDField, OnBulkListener onBulkListener) {
    	
        Thread thread = new Thread() {
            @Override
            public void run() {
            	Cursor cursor = cursorData; 
            	Cursor newCursor = null;
            	if(mOnBulkListener != null){
            		newCursor = mOnBulkListener.onBulk(context);
            	}
            	if(newCursor != null){
            		cursor = newCursor;
            	}
                
            	if(cursor.moveToFirst()){
                	
        			do{				
        				String key = cursor.getString(drawableIDField);
        				ZTSSoftReference softReferenceDrawable = drawableMap.get(key);
        		        if (softReferenceDrawable != null){
        		        	Drawable drawable = softReferenceDrawable.get();
        		        	if (drawable != null){
        		        		// Inside do-while, continue jumps to the loop condition, so a
        		        		// skipped key still advances the cursor and checks the size limit.
        		        		continue;
        		        	}else{
        		        		drawableMap.remove(key);
        		        	}
        		        }
        		        
                        Drawable drawable = mOnPerformActionListener.onPerformAction(context, key, null);
                        if(drawable != null){
                        	ZTSSoftReference softRef = new ZTSSoftReference(drawable);
                        	drawableMap.put(key, softRef); 
                        }
                        
                        try{
                        	// The pause follows only real loads; cached keys are skipped without
                        	// waiting.
                        	Thread.sleep(100);
                        }catch(Exception e){
                        	
                        }
                        
        			}while(cursor.moveToNext() && drawableMap.size() < MAX_CACHE_SIZE);
        		}
                
                
                
                if(cursor != null && cursor.isClosed() == false){
                	cursor.close();
                }
            }
        };
        // Assigned before start(), so the new thread reads this listener in run().
        mOnBulkListener = onBulkListener;
        
        thread.start();
    }
    
    
    /////////////////////////////////////////////////////////////////
    
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
    	InputStream is = null;
		return is;
    }
}
