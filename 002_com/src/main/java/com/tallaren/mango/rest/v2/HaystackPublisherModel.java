/*
 * Presents a HaystackPublisherVO to the REST layer, each accessor reading or writing the uri,
 * username or password of the VO held as data.
 */
package com.tallaren.mango.rest.v2;

import com.tallaren.mango.haystack.vo.HaystackPublishedPointVO;
import com.tallaren.mango.haystack.vo.HaystackPublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

/**
 * REST view of a HaystackPublisherVO: the server's uri and login.
 */
public class HaystackPublisherModel extends AbstractPublisherModel<HaystackPublisherVO, HaystackPublishedPointVO> {

    public HaystackPublisherModel() {
        super(new HaystackPublisherVO());
    }

    public HaystackPublisherModel(HaystackPublisherVO data) {
        super(data);
    }

    public String getUri() {
        return data.getUri();
    }

    /**
     * Nothing is checked here. An empty uri is refused later: the test's REST update with uri ''
     * gets 422 keyed uri.
     */
    public void setUri(String uri) {
        data.setUri(uri);
    }

    public String getUsername() {
        return data.getUsername();
    }

    public void setUsername(String username) {
        data.setUsername(username);
    }

    public String getPassword() {
        return data.getPassword();
    }

    public void setPassword(String password) {
        data.setPassword(password);
    }
}
