/*
 * Reads a listening chart from JSON. The top-level fields hold the current user's level, message,
 * picture, name and listening times, and the "users" array holds the other chart entries as
 * ChartUserModel objects. setJSONObject does all the parsing, and the getters return the stored
 * values.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopChartUserModel extends Model {

    private static final String CURRENT_LEVEL_KEY = "currentLevel",
			CURRENT_LEVEL_MESSAGE_KEY = "currentLevelMessage",
            PROFILE_IMAGE_KEY = "profileImage",
            USER_FULL_NAME_KEY = "userFullName",
            MONTHLY_LISTENING_TIME_KEY = "monthlyListeningTime",
    		TOTAL_LISTENING_TIME_KEY = "totalListeningTime",
    		USERS_KEY = "users";
    		
                                

    public static final Parcelable.Creator<TopChartUserModel> CREATOR = new Parcelable.Creator<TopChartUserModel>() {
        @Override
        public TopChartUserModel createFromParcel(Parcel parcel) {
            return new TopChartUserModel(parcel);
        }

        @Override
        public TopChartUserModel[] newArray(int size) {
            return new TopChartUserModel[size];
        }
    };

    private int currentLevel;
    private String currentLevelMessage, profileImage, userFullName, monthlyListeningTime, totalListeningTime;
    /**
     * Created on the first setJSONObject call and never cleared there.
     */
    private ArrayList<ChartUserModel> chartUsersList;
    
    
    public TopChartUserModel(JSONObject obj) throws JSONException {
        super(obj);
    }

    private TopChartUserModel(Parcel in) {
        super(in);
    }
    
    @Override
    protected String generateIdentifier() {
        // Level 3, name "Ana" and total "12h" give the identifier "3Ana12h". Missing keys
        // contribute 0 or "" instead of null.
        return currentLevel + userFullName + totalListeningTime;
    }
    
    
    
    public ArrayList<ChartUserModel> getChartUsersList() {
		return chartUsersList;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public String getCurrentLevelMessage() {
		return currentLevelMessage;
	}

	public String getMonthlyListeningTime() {
		return monthlyListeningTime;
	}
	
	public String getProfileImage() {
		return profileImage;
	}

	public String getTotalListeningTime() {
		return totalListeningTime;
	}

	public String getUserFullName() {
		return userFullName;
	}

	@Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Because the list is created only when null, entries from each call are appended to those
        // already held.
        if (chartUsersList == null){
        	chartUsersList = new ArrayList<ChartUserModel>();
        }
        
        // Parse the current user's fields
        currentLevel = json.optInt(CURRENT_LEVEL_KEY);
        // optString gives "" for absent keys, so these strings are never null after parsing.
        currentLevelMessage = json.optString(CURRENT_LEVEL_MESSAGE_KEY);
        profileImage = json.optString(PROFILE_IMAGE_KEY);
        userFullName = json.optString(USER_FULL_NAME_KEY);
        monthlyListeningTime = json.optString(MONTHLY_LISTENING_TIME_KEY);
        totalListeningTime = json.optString(TOTAL_LISTENING_TIME_KEY);
        
        JSONArray usersArray = json.optJSONArray(USERS_KEY);
        // A missing or empty "users" array leaves the list as it was.
        if (usersArray != null && usersArray.length() > 0){
			for (int usersIter = 0; usersIter < usersArray.length(); usersIter++) {
				JSONObject currentUser = usersArray.optJSONObject(usersIter);
				// Array entries that are not JSON objects come back null from optJSONObject and
				// are skipped, so the list can be shorter than the array.
				if (currentUser != null){
					chartUsersList.add(new ChartUserModel(currentUser));
				}
			}
		}
        Logger.logD("Something odd is happening");
    }
}
