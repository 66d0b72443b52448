package com.xk72.charles.config;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Publishing gists: the OAuth token, the GitHub (or GitHub Enterprise) location and the options.
 */
public class GistIntegrationConfiguration extends AbstractConfiguration {

    private String authToken;
    private boolean enterpriseGitHub;
    private String enterpriseURL;
    /** Largest total size of the published transactions, in MB. */
    private int publishLimit = 10;
    /**
     * Gists are secret by default and open once published.
     */
    private boolean secret = true;
    private boolean openGist = true;

    /**
     * Throws on malformed input; getEnterpriseURI is the form that turns this into null.
     */
    public static URI parseURL(String url) throws URISyntaxException {
        return new URI(url);
    }

    /**
     * The enterprise location as a URI; null when none is set or it cannot be parsed.
     */
    public URI getEnterpriseURI() {
        // Callers cannot tell an unset location from one that fails to parse: both give null.
        if (enterpriseURL == null) {
            return null;
        }
        try {
            return parseURL(enterpriseURL);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isEnterpriseGitHub() {
        return enterpriseGitHub;
    }

    /**
     * Independent of enterpriseURL; setting one does not change the other.
     */
    public void setEnterpriseGitHub(boolean enterpriseGitHub) {
        this.enterpriseGitHub = enterpriseGitHub;
    }

    public String getEnterpriseURL() {
        return enterpriseURL;
    }

    public void setEnterpriseURL(String enterpriseURL) {
        this.enterpriseURL = enterpriseURL;
    }

    public int getPublishLimit() {
        return publishLimit;
    }

    public void setPublishLimit(int publishLimit) {
        this.publishLimit = publishLimit;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public boolean isOpenGist() {
        return openGist;
    }

    public void setOpenGist(boolean openGist) {
        this.openGist = openGist;
    }
}
