/*
 * Defines the five built-in scenes as shared constants, plus the record of a removed light. Their
 * ids are short enough for MyLights.isBuiltInScene to treat them as built in, so MyLights.addScene
 * never puts them into scenesOrder.
 */
package com.renrilin.advantage.data;

/**
 * The built-in scenes. They are shared objects: the controller stores its snapshot of the lights
 * in them (canMessages) when it saves one of them from the current lights.
 */
public class SceneIds {
    /**
     * Being static, these instances are shared by every system in the app.
     */
    public static final LightScene SCENE_MY_UNDO = new LightScene("s0", "undo", null);
    public static final LightScene SCENE_MY_WELCOME = new LightScene("s1", "MyWelcome", null);
    public static final LightScene SCENE_MY_GOODBYE = new LightScene("s2", "MyGoodbye", null);
    public static final LightScene SCENE_MY_ECO = new LightScene("s3", "MyEco", null);
    public static final LightScene SCENE_MY_SUNSET = new LightScene("s4", "Sunset", null);

    /**
     * A light the controller removed, kept so that it comes back with its name and group.
     */
    public static class BackupLight {
        @com.google.gson.annotations.SerializedName("id")
        public String id;
        @com.google.gson.annotations.SerializedName("name")
        public String name;
        @com.google.gson.annotations.SerializedName("groupId")
        public String groupId;
    }
}
