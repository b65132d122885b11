package com.serotonin.m2m2.web.mvc.rest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.FileStoreDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PermissionDefinition;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.tallaren.mango.util.exception.NotFoundException;

/**
 * Stand-in core: the file stores the user may read with their files, a file's download, and the modules'
 * permissions with the groups granted them.
 */
@RestController
public class FileStoreRestController {
    @GetMapping("/v2/file-stores")
    public Map<String, List<String>> stores() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (FileStoreDefinition def : ModuleRegistry.getDefinitions(FileStoreDefinition.class))
            if (def.hasStoreReadPermission(Common.getHttpUser())) {
                List<String> files = new ArrayList<>();
                String[] names = def.getRoot().list();
                if (names != null)
                    for (String name : names)
                        files.add(name);
                result.put(def.getStoreName(), files);
            }
        return result;
    }

    @GetMapping("/file-stores/{storeName}/{filename:.+}")
    public ResponseEntity<FileSystemResource> download(@PathVariable String storeName, @PathVariable String filename,
            HttpServletRequest request) throws IOException {
        FileStoreDefinition def = ModuleRegistry.getFileStoreDefinition(storeName);
        if (def == null)
            throw new NotFoundException();
        if (!def.hasStoreReadPermission(Common.getHttpUser()))
            throw new PermissionException(new TranslatableMessage("permission.exception.doesNotHaveRequiredPermission",
                    Common.getHttpUser().getUsername()), Common.getHttpUser());
        File root = def.getRoot().getCanonicalFile();
        File file = new File(root, filename).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
            throw new NotFoundException();
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getName());
        return new ResponseEntity<>(new FileSystemResource(file), headers, HttpStatus.OK);
    }

    @GetMapping("/v2/permissions")
    public List<Map<String, String>> permissions() {
        List<Map<String, String>> result = new ArrayList<>();
        for (PermissionDefinition def : ModuleRegistry.getDefinitions(PermissionDefinition.class)) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("name", def.getPermissionTypeName());
            p.put("description", Common.translate(def.getPermissionKey()));
            p.put("groups", SystemSettingsDao.instance.getValue(def.getPermissionTypeName()));
            result.add(p);
        }
        return result;
    }
}
