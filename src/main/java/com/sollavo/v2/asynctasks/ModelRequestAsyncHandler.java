/*
 * Parses a server response string into a Model on a background thread and reports the result to
 * the listener on the main thread. The ModelRequest builds the model from the response's data
 * object, and the _didFail flag set while parsing decides whether the listener gets onFailed, with
 * the original content, or onSuccess.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ModelRequestAsyncHandler extends AsyncTask<String, Integer, Model> {

	private final ModelRequest _request;
	private final String _content;
	// Written in doInBackground and read in onPostExecute, so it carries the parse outcome from
	// the worker thread to the main thread.
	private boolean _didFail;
	private final RequestResultListener listener;

	public interface RequestResultListener {
		void onSuccess (final ModelRequest request, final Model model);
		void onFailed(final ModelRequest request, final String content);
		Model getModel();
	}

	public ModelRequestAsyncHandler(final ModelRequest request, final String content, final RequestResultListener listener) {
		_request = request;
		_content = content;
		this.listener = listener;
	}

	@Override
	protected Model doInBackground(final String... params) {
		_didFail = false;
		Model returned = null;
		// With no argument or an empty string, _didFail stays false and null is returned, so
		// onSuccess is called with a null model rather than onFailed.
		if (params.length > 0) {
			String result = params[0];
			if (result.length() > 0) {
				try {
					JSONObject responseJSON = new JSONObject(result);
					// A non-zero status or an empty data object counts as a refusal. A missing
					// status or data key throws instead and is caught below, which also marks
					// failure.
					if (responseJSON.getInt("status") != 0 || !responseDataLegal(responseJSON.getJSONObject("data"))) {
						Logger.logE("ModelRequest: Server refused request");
						_didFail = true;
						return null;
					}
					JSONObject data = responseJSON.getJSONObject("data");
					Model model = _request.createModel(data);
					if (model != null) {
						model.dataHash = Utils.nullifyIfNull(responseJSON.optString("dataHash"));
					}
					returned = model;
				} catch (Exception e) {
					_didFail = true;
				}
			}
		}
		return returned;
	}

	@Override
	protected void onPostExecute(final Model model) {
		super.onPostExecute(model);
		if (_didFail) {
			listener.onFailed(_request, _content);
		} else {
			listener.onSuccess(_request, model);
		}
	}

	private boolean responseDataLegal(JSONObject data) {
		return data.length() > 0;
	}
}
