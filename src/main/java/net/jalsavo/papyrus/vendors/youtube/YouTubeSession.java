package net.jalsavo.papyrus.vendors.youtube;

/**
 * The YouTube session handed from the store through the agent to each request. The Data API
 * calls are made with the API key alone, so it carries nothing.
 */
public class YouTubeSession {
}
