package com.fenreria.fenreria.api.controller;

import android.util.Log;

import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.util.FilterableStreamController;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.api.util.Session;
import com.fenreria.fenreria.api.util.SessionController;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for controlling data flow to and from an object.
 */
public abstract class BaseController {

    /**
     * Static storage of controller instances keyed off unique type and then unique model
     * This ensures we only ever have one controller per model object.
     */
    private static Map<Type, Map<Object, WeakReference<BaseController>>> instances = new HashMap<Type, Map<Object, WeakReference<BaseController>>>();

    /**
     * List of listeners for this object.
     * Note that this is protected as sub-classes might also need to notify on their own subsets of listeners
     */
    protected List<WeakReference<ApiListener>> mListeners = new ArrayList<WeakReference<ApiListener>>();

    /**
     * Static method for getting a controller for a specific model object
     * This will return the same controller instance for each object on repeated calls.
     *
     * @param model The object you need a controller for
     * @return The controller for the object
     */
    public static BaseController getControllerForModel(Object model)
    {
        // Stays null for a null model or an unsupported class.
        BaseController controller = null;
        if (model != null)
        {
            Type t = model.getClass();
            // Matched on the exact runtime class, so a subclass not named here is rejected even if
            // its parent is supported.
            if (t.equals(User.class) || t.equals(Posting.class)
                    || t.equals(EditablePosting.class)
                    || t.equals(Fulfillment.class)
                    || t.equals(Stream.class) ||
                    t.equals(FilterableStream.class)
                    || t.equals(Session.class)
                    || t.equals(Invoice.class))
            {
                Map<Object, WeakReference<BaseController>> controllerMap = instances.get(t);
                if (controllerMap == null)
                {
                    controllerMap = new HashMap<Object, WeakReference<BaseController>>();
                    instances.put(t, controllerMap);
                }

                // The model is the map key, so its equals/hashCode decide which objects share a
                // controller. Only the controller is held weakly: once it is collected, the next
                // call builds a new one and replaces the stale entry.
                if (controllerMap.containsKey(model))
                {
                    controller = controllerMap.get(model).get();
                }
                if (controller == null)
                {
                    controller = createControllerForModel(model);
                    controllerMap.put(model, new WeakReference<BaseController>(controller));
                }
            }
            else
            {
                Log.d("BaseController", String.format("Attempting to get a controller for a non-supported class! -- %s", t.toString()));
            }
        }
        return controller;
    }

    /**
     * Internal method for instantiating a new controller for a given model.
     *
     * @param model The model needing a controller.
     * @return The created controller
     */
    private static BaseController createControllerForModel(Object model)
    {
        // The first matching instanceof wins, so a subtype must be tested before any type it
        // extends.
        return model instanceof User              ? new UserController((User)model) :
               model instanceof Posting           ? new PostingController((Posting)model) :
               model instanceof Session           ? new SessionController ((Session)model) :
               model instanceof FilterableStream  ? new FilterableStreamController ((FilterableStream)model) :
               model instanceof Stream            ? new StreamController((Stream)model) :
               model instanceof Fulfillment       ? new FulfillmentController((Fulfillment)model) :
               model instanceof Invoice           ? new InvoiceController((Invoice)model) : null;
    }

    /**
     * Static method for removing a controller from a specific model.
     *
     * @param model The model that that needs its controller destroyed.
     */
    public static void destroyControllerForModel(Object model)
    {
        // Only drops the registry entry; callers still holding the controller can keep using it,
        // and the next lookup creates a fresh one. Null models and unknown classes are ignored.
        if (model != null)
        {
            Type t = model.getClass();
            if (instances.containsKey(t))
            {
                Map<Object, WeakReference<BaseController>> controllerMap = instances.get(t);
                controllerMap.remove(model);
            }
        }
    }

    /**
     * Constructor
     */
    public BaseController() {}

    /**
     * Trigger an update to the model this controller handles in detail.
     */
    public abstract void updateModel();

    /**
     * Notify all attached ApiListeners that an update has started
     */
    protected void notifyUpdateStarted()
    {
        // Walks backwards so remove(i) does not shift entries not yet visited; listeners whose
        // referent was collected are pruned here. Listeners are called newest first.
        for (int i = mListeners.size() - 1; i >= 0; i--)
        {
            WeakReference<ApiListener> next = mListeners.get(i);
            ApiListener l = next.get();
            if (l == null)
            {
                mListeners.remove(i);
            }
            else
            {
                l.onUpdateStarted();
            }
        }
    }

    /**
     * Notify all attached ApiListeners that an update has completed
     */
    protected void notifyUpdateCompleted()
    {
        // Same backward walk and pruning as notifyUpdateStarted.
        for (int i = mListeners.size() - 1; i >= 0; i--)
        {
            WeakReference<ApiListener> next = mListeners.get(i);
            ApiListener l = next.get();
            if (l == null)
            {
                mListeners.remove(i);
            }
            else
            {
                l.onUpdateComplete();
            }
        }
    }

    /**
     * Registers a new ApiListener for this model.
     *
     * @param listener New listener to register
     */
    public void registerListener(ApiListener listener)
    {
        boolean found = false;

        /**
         * Look for it in the existing listeners
         * If it exists, do not add again
         */
        Iterator<WeakReference<ApiListener>> iter = mListeners.iterator();
        // Duplicates are found by identity (==), while unregisterListener matches with equals.
        while (iter.hasNext() && !found)
        {
            WeakReference<ApiListener> next = iter.next();
            if (next.get() == listener)
            {
                found = true;
            }
        }
        if (!found)
        {
            mListeners.add(new WeakReference<ApiListener>(listener));
        }
    }

    /**
     * Removes a registration of an ApiListener.  Stops the listener from receiving future calls about the state of the object.
     *
     * @param listener Listener to remove
     */
    public void unregisterListener(ApiListener listener)
    {
        // listener must not be null, since equals is called on it. Every matching entry is
        // removed; cleared references are left for the notify methods to prune.
        for (int i = mListeners.size() - 1; i >= 0; i--)
        {
            WeakReference<ApiListener> next = mListeners.get(i);
            Object o = next.get();
            if (listener.equals(o))
            {
                mListeners.remove(i);
            }
        }
    }

}
