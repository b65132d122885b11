/*
 * Provides one shared instance that locates the module's report files, email templates and
 * file-store templates, reads named ranges from Excel workbooks through Apache POI, and enforces
 * the license limit on how many templates may exist. The constructor works out the directories
 * once from the module's directory path and creates the report and email-template directories if
 * they are missing. Later lookups only build File objects under those directories.
 * getUniqueFilename probes the "EXCEL_REPORT_TEMPLATES" store through getExcelTemplateFile, which
 * also rejects names that resolve outside the store root. checkLicense compares the template DAO's
 * count with getAllowedTemplateCount.
 */
package com.tallaren.mango.excelreports;

import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.db.dao.FileStoreDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.FileStoreDefinition;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.util.license.ModuleLicense;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jfree.util.Log;
import org.springframework.security.access.AccessDeniedException;

public class ExcelReportsCommon {
    
    /**
     * Generated report files are resolved against this directory by getReport. These fields are
     * public and not final, so any caller can reassign them.
     */
    public File reportDirectory;
    public File emailTemplatesDirectory;
    /**
     * This sits under MA_HOME/overrides followed by the module path. The constructor never creates
     * it, and getEmailTemplate consults it only when it already exists as a directory.
     */
    public File overrideEmailTemplatesDirectory;
    
    /**
     * The instance is created eagerly when the class is initialised, so the "excelReports" module
     * must already be in the registry by then. Otherwise me.getDirectoryPath() in the constructor
     * would fail.
     */
    public static ExcelReportsCommon instance = new ExcelReportsCommon();
    
    private ExcelReportsCommon() {
    	Module me = ModuleRegistry.getModule("excelReports");
    	String web = "web";
    	
    	// MA_HOME is joined to the module directory path with no separator between them, while the
    	// later segments get explicit separators. The trailing separator has no effect on the
    	// resulting File.
    	reportDirectory = new File(Common.MA_HOME + me.getDirectoryPath() + File.separator + web + File.separator + "report-data" + File.separator);
    	emailTemplatesDirectory = new File(Common.MA_HOME + me.getDirectoryPath() + File.separator + web + File.separator + "ftl" + File.separator);
    	overrideEmailTemplatesDirectory = new File(Common.MA_HOME + File.separator + "overrides" + me.getDirectoryPath() +  File.separator + web + File.separator + "ftl" + File.separator);
        
        // mkdirs returns true only when it actually created the directory, so this message is
        // logged on the first start only. A failed creation is not reported.
        if(reportDirectory.mkdirs()) {
            Log.info("Created: " + reportDirectory.getAbsolutePath());
        }
        
        if(emailTemplatesDirectory.mkdirs()) {
            Log.info("Created: " + emailTemplatesDirectory.getAbsolutePath());
        }
    }
    
    /**
     * The reluctant first group splits at the last underscore that is followed only by digits. For
     * "report_2_3", group 1 is "report_2" and group 2 is "3". "report" does not match, so it is
     * kept whole.
     */
    private static final Pattern NUMBERED_FILE_NAME = Pattern.compile("^(.+?)_(\\d+)$");
    
    /**
     * The number suffix is removed first, so "sales_2.xlsx" starts again from "sales". The method
     * returns the first free name in the order sales.xlsx, sales_1.xlsx, sales_2.xlsx, and so on.
     * A name without an extension gets no trailing dot. The file is only located, not created.
     */
    public File getUniqueFilename(String originalFileName) throws IOException {
        
        String extension = FilenameUtils.getExtension(originalFileName);
        String filename = FilenameUtils.getBaseName(originalFileName);
        
        Matcher matcher = NUMBERED_FILE_NAME.matcher(filename);
        if(matcher.matches()) {
                filename = matcher.group(1);
        }
        
        int index = 0;
        while(true) {
                
                String newName = filename;
                if(index > 0) {
                        newName += "_" + index;
                }
                if(!StringUtils.isEmpty(extension)) {
                        newName += "." + extension;
                }
                
                //Check for existing file
                File templateFile = this.getExcelTemplateFile("EXCEL_REPORT_TEMPLATES", newName);
                // This is the only way out of the loop; the index grows until a candidate name
                // does not exist in the store.
                if(!templateFile.exists()) {
                        return templateFile;
                }
                
                index++;
        }
    }
    
    /**
     * A null template yields null instead of an exception.
     */
    public File getExcelTemplateFile(ExcelReportTemplateVO template) throws IOException {
        if (template == null) {
            return null;
        }
        return getExcelTemplateFile(template.getFileStoreName(), template.getFilename());
    }
    
    /**
     * Returns null for a null filename or an unknown store name. Both the root and the target are
     * canonicalised so that ".." segments and symlinks are resolved before the containment check.
     * With root /store, the name "../etc/x" becomes /etc/x, which fails the check and throws
     * AccessDeniedException.
     */
    public File getExcelTemplateFile(String fileStoreName, String filename) throws IOException {
        if (filename == null) {
            return null;
        }
        FileStoreDefinition fileStore = FileStoreDao.getInstance().getFileStoreDefinition(fileStoreName);
        if (fileStore == null) {
            return null;
        }
        File root = fileStore.getRoot().getCanonicalFile();
        File file = new File(root, filename).getCanonicalFile();
        // Path.startsWith compares whole name elements, so /store2/a does not count as inside
        // /store.
        if (file.toPath().startsWith(root.toPath()) == false) {
            throw new AccessDeniedException("Path is below file store root");
        }
        return file;
    }
    
    /**
     * An override file wins only when both the override directory and the file inside it exist.
     * Otherwise the default path is returned without checking that it exists.
     */
    public File getEmailTemplate(String filename) {
        if(filename == null) {
            return null;
        }
        if(overrideEmailTemplatesDirectory.isDirectory()) {
            File override = new File(overrideEmailTemplatesDirectory, filename);
            if (override.exists()) {
                return override;
            }
        }
        return new File(emailTemplatesDirectory, filename);
    }
    
    /**
     * new File(parent, null) throws NullPointerException, which is why the DAO checks getFilename
     * before calling this.
     */
    public File getReport(ExcelReportVO report) {
        return new File(reportDirectory, report.getFilename());
    }
    
    /**
     * The workbook is closed by try-with-resources. Deleted names and function names are skipped,
     * and unlike the Workbook overload, an exception while reading a name propagates to the
     * caller.
     */
    public List<String> findNamedRanges(File inputFile) throws IOException, InvalidFormatException {
        try (Workbook wb = WorkbookFactory.create(inputFile)) {
            List<String> namedRanges = new ArrayList<>();
            for(int i = 0; i<wb.getNumberOfNames(); i++) {
                Name name = wb.getNameAt(i);
                if(!name.isDeleted() && !name.isFunctionName()) {
                    namedRanges.add(name.getNameName());
                }
            }
            return namedRanges;
        }
    }
    
    /**
     * Delegates to the Workbook overload, so names that cannot be read are skipped here as well.
     */
    public List<String> findNamedRanges(InputStream input) throws IOException, InvalidFormatException {
        Workbook wb = WorkbookFactory.create(input);
        return findNamedRanges(wb);
    }
    
    /**
     * Any exception from getNameAt or the flag checks drops that one name and moves on, so a
     * partly corrupt name table still yields the readable names.
     */
    public List<String> findNamedRanges(Workbook wb) throws IOException, InvalidFormatException {
        List<String> namedRanges = new ArrayList<>();
        for(int i = 0; i<wb.getNumberOfNames(); i++) {
            Name name;
            try {
                name = wb.getNameAt(i);
                if(name.isDeleted()) {
                    continue;
                }
                if(name.isFunctionName()) {
                    continue;
                }
            }catch(Exception e) {
                //Skip names that can't be read
                continue;
            }
            namedRanges.add(name.getNameName());
        }
        return namedRanges;
    }
    
    /**
     * Without a license the limit is 1. A license type starting with "paid" raises it to
     * Integer.MAX_VALUE, and any other license type keeps it at 1.
     */
    public int getAllowedTemplateCount() {
    	int allowedTemplates = 1;
    	ModuleLicense license = ModuleRegistry.getModule("excelReports").license();
    	if(license != null) {
    		if(license.getLicenseType().startsWith("paid")) {
    			allowedTemplates = Integer.MAX_VALUE;
    		}else {
    			allowedTemplates = 1;
    		}
    	}
    	return allowedTemplates;
    }
    
    public void checkLicense() {
    	checkLicense(0);
    }
    
    /**
     * adding is the number of templates about to be created. It is 0 for a check before a run and
     * 1 for a check before a create.
     */
    public void checkLicense(int adding) {
    	int allowedTemplates = getAllowedTemplateCount();
    	// Integer.MAX_VALUE marks an unlimited license, so the template count query is skipped
    	// entirely.
    	if(allowedTemplates < Integer.MAX_VALUE) {
	    	int currentTemplates = ExcelReportTemplateDao.getInstance().count();
	    	// A run passes with exactly the allowed number of templates, a create (adding 1) does not.
	    	if(currentTemplates + adding > allowedTemplates) {
	    		throw new LicenseViolatedException(new TranslatableMessage("excelreports.event.licenseViolated"));
	    	}
    	}
    }
    
    /**
     * Dotted names collapse to the part before the first dot, so "sales.total" and "sales.count"
     * give one entry, "sales", while "summary" stays as it is. Only readable, non-deleted,
     * non-function names are considered.
     */
    public Set<String> findUniqueNamedRanges(InputStream input) throws IOException, InvalidFormatException {
    	Workbook wb = WorkbookFactory.create(input);
    	List<String> allRanges = findNamedRanges(wb);
    	Set<String> uniqueRanges = new HashSet<>(allRanges.size());
    	
    	for(String range : allRanges) {
    		String[] parts = range.split("\\.");
    		if(parts.length > 1) {
    			uniqueRanges.add(parts[0]);
    		}else {
    			uniqueRanges.add(range);
    		}
    	}
    	
    	return uniqueRanges;
    }
    
}
