/*
 * Builds an animation description from a JSON object string: an AnimationType name, a delay and a
 * duration given in seconds and stored as milliseconds, and optional start and end sounds resolved
 * to raw resources. Each key is optional, and a missing key or null value leaves that field at its
 * default. The getters and setters then read or override these values.
 */
package com.jalvonex.tabletize.commons;

import com.jalvonex.tabletize.R;

import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.util.HashMap;

public class AnnotationAnimation {
    private AnimationType mType = AnimationType.UNDEFINED;        // Used for specifing direction for animation
    /**
     * Held in milliseconds after the constructor converts it from seconds.
     */
    private int mDuration;              // Duration of animation
    private int mDelay;                 // Initial delay for animation
    private TAndroidResourceWrapper mSoundStartResource; // Start sound resource
    private TAndroidResourceWrapper mSoundEndResource; // End sound resource

    public TAndroidResourceWrapper getSoundEndResource() {
        return mSoundEndResource;
    }

    public void setSoundEndResource(TAndroidResourceWrapper mSoundEndResource) {
        this.mSoundEndResource = mSoundEndResource;
    }

    public TAndroidResourceWrapper getSoundStartResource() {
        return mSoundStartResource;
    }

    public void setSoundStartResource(TAndroidResourceWrapper mSoundResource) {
        this.mSoundStartResource = mSoundResource;
    }

    /**
     * UNDEFINED is the default when the JSON has no usable type.
     */
    public enum AnimationType {FadeIn, FadeOut, FromLeft, ToLeft, FromRight, ToRight, FromBottom, ToBottom,
                                FromTop, ToTop, UNDEFINED }

    public AnimationType getType() {
        return mType;
    }

    public void setType(AnimationType mType) {
        this.mType = mType;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int mDelay) {
        this.mDelay = mDelay;
    }

    public AnnotationAnimation(String annotationAnimationJson)
    {
        // If parsing throws, the stack trace is printed and the constructor returns early, leaving
        // type UNDEFINED, delay and duration 0 and both sounds null.
        HashMap<String, String> jsonObjectMap = null;
        try{
            jsonObjectMap = JSONUtils.jsonObjectStringToMap(annotationAnimationJson);
        }catch (Exception exception){
            exception.printStackTrace();
            return;
        }

        if(jsonObjectMap.containsKey(Constants.KEY_TYPE)){
            String strAnimation = jsonObjectMap.get(Constants.KEY_TYPE);
            if(strAnimation != null){
                // valueOf is case-sensitive and throws IllegalArgumentException for a name that
                // matches no constant, such as "fadein"; that exception is not caught here.
                this.mType = AnimationType.valueOf(strAnimation);
            }
        }
        
        if(jsonObjectMap.containsKey(Constants.KEY_DELAY)){
            String strDuration = jsonObjectMap.get(Constants.KEY_DELAY);
            if(strDuration != null){
                // Seconds to milliseconds: "0.5" becomes 500; the cast truncates, so "0.0015"
                // gives 1, and a non-numeric string makes parseFloat throw NumberFormatException.
                float delayInSeconds = Float.parseFloat(strDuration);
                this.mDelay = (int) (delayInSeconds * 1000.0f);
            }
        }
 
        if(jsonObjectMap.containsKey(Constants.KEY_DURATION)){
            String strDuration = jsonObjectMap.get(Constants.KEY_DURATION);
            if(strDuration != null){
                float durationInSeconds = Float.parseFloat(strDuration);
                // Converted the same way as the delay: "2" gives 2000 ms.
                this.mDuration = (int) (durationInSeconds * 1000.0f);
            }
        }

        if(jsonObjectMap.containsKey(Constants.KEY_SOUNDSTART)){
            String strSound = jsonObjectMap.get(Constants.KEY_SOUNDSTART);
            if(strSound != null){
                // Names are resolved against R.raw, the app's raw resources, as
                // imported above.
                mSoundStartResource = ResourceUtils.resolveResourcePath(strSound, R.raw.class);
            }
        }

        if(jsonObjectMap.containsKey(Constants.KEY_SOUNDEND)){
            String strSound = jsonObjectMap.get(Constants.KEY_SOUNDEND);
            if(strSound != null){
                // Resolved the same way as the start sound.
                mSoundEndResource = ResourceUtils.resolveResourcePath(strSound, R.raw.class);
            }
        }
    }

    /**
     * Keys looked up in the parsed map; they must match the JSON keys exactly, including case.
     */
    private static class Constants{
    	private static final String KEY_TYPE = "type";			                        // Used for specifing direction for animation
    	private static final String KEY_DURATION = "duration";			                // Duration of animation
    	private static final String KEY_DELAY = "delay";			                    // Initial delay for animation
    	private static final String KEY_SOUNDSTART = "soundStart";			            // Start sound resource
    	private static final String KEY_SOUNDEND = "soundEnd";			                // End sound resource
    }    
}
