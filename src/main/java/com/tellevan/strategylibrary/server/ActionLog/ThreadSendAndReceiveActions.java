/*
 * Runs ActionListManager.threadBody once on an AsyncTask background thread. It takes no
 * parameters, returns nothing, and onPostExecute adds nothing beyond the superclass.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import android.os.AsyncTask;

class ThreadSendAndReceiveActions extends AsyncTask<Void, Void, Void>
{
    private ActionListManager actionListManager;

    public ThreadSendAndReceiveActions(ActionListManager actionListManager)
    {
        this.actionListManager = actionListManager;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // All the work happens in the manager's threadBody.
        actionListManager.threadBody();
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

    }
}
