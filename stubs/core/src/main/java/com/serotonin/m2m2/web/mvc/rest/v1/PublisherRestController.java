package com.serotonin.m2m2.web.mvc.rest.v1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/** Stand-in core: publishers over REST v1 (admins), as their models; saving validates and restarts. */
@RestController
@RequestMapping("/v1/publishers")
public class PublisherRestController {
    @GetMapping
    public List<AbstractRestModel<?>> getPublishers() {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        List<AbstractRestModel<?>> list = new ArrayList<>();
        for (PublisherVO<?> vo : PublisherDao.getInstance().getPublishers())
            list.add(vo.asModel());
        return list;
    }

    @GetMapping("/{xid}")
    public ResponseEntity<?> getPublisher(@PathVariable String xid) {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        PublisherVO<?> vo = PublisherDao.getInstance().getPublisher(xid);
        return vo == null ? DataSourceRestController.notFound(xid) : ResponseEntity.ok(vo.asModel());
    }

    @PutMapping("/{xid}")
    public ResponseEntity<?> updatePublisher(@PathVariable String xid, @RequestBody JsonNode body) throws IOException {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        PublisherVO<?> vo = PublisherDao.getInstance().getPublisher(xid);
        return vo == null ? DataSourceRestController.notFound(xid) : save(vo, body, HttpStatus.OK);
    }

    @PostMapping
    public ResponseEntity<?> createPublisher(@RequestBody JsonNode body) throws IOException {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        PublisherDefinition def = ModuleRegistry.getPublisherDefinition(body.path("modelType").asText());
        if (def == null)
            throw new IllegalArgumentException("Unknown modelType " + body.path("modelType"));
        PublisherVO<?> vo = def.baseCreatePublisherVO();
        vo.setXid(PublisherDao.getInstance().generateUniqueXid());
        return save(vo, body, HttpStatus.CREATED);
    }

    private ResponseEntity<?> save(PublisherVO<?> vo, JsonNode body, HttpStatus status) throws IOException {
        AbstractRestModel<?> model = vo.asModel();
        RestConfiguration.MAPPER.readerForUpdating(model).readValue(body);
        return DataSourceRestController.validateAndSave(vo::validate, () -> Common.runtimeManager.savePublisher(vo),
                status, () -> model);
    }
}
