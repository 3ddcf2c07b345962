package org.ow2.odis.admin;

/**
 * A plug-in that the engine loads
 */
public interface IPlugin {

    /**
     * @return the name of the plug-in
     */
    public String getName();

    /**
     * @return the description of the plug-in
     */
    public String getDescription();

    /**
     * Register the implementations of the plug-in
     */
    public void bind();

    /**
     * Remove the implementations of the plug-in
     */
    public void unbind();
}
