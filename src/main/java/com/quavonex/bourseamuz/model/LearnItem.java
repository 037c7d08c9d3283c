package com.quavonex.bourseamuz.model;

/**
 * One lesson video of a category. Its id and description are not kept.
 */
public class LearnItem {

    private String title, videoUrl, videoTime, videoSize, playFreeTime, teacher, needAcc;

    public LearnItem(String id, String title, String des, String videoUrl, String videoTime, String videoSize, String playFreeTime, String teacher, String needAcc) {
        this.title = title;
        this.videoUrl = videoUrl;
        this.videoTime = videoTime;
        this.videoSize = videoSize;
        this.playFreeTime = playFreeTime;
        this.teacher = teacher;
        this.needAcc = needAcc;
    }

    public String getTitle() {
        return title;
    }

    public String getTeacher() {
        return teacher;
    }

    public String getDuration() {
        return videoTime;
    }

    public String getSize() {
        return videoSize;
    }

    public String getUrl() {
        return videoUrl;
    }

    // Seconds that may be watched without an account, as text
    public String getSeekSeconds() {
        return playFreeTime;
    }

    // "T" when the lesson's category needs an account
    public String getFreeFlag() {
        return needAcc;
    }
}
