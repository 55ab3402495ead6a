/*
 * Turns an album tree into JSON and writes it to disk as per-folder data pages (data1.json,
 * data2.json, …), a folder-only tree.json, and a merged deep-data.json, or returns the tree in
 * memory. createJsonObject builds the record for one album object from its variable scope, and the
 * page, tree and counter methods assemble those records. Data pages are written in the background
 * and their futures are kept in a shared list. makeDeepJSONData waits on that list before reading
 * the pages back, so data pages must be made before it runs. One SimpleDateFormat is shared by all
 * records, so an instance should be used from one thread.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Predicate;


import net.milenix.Rendition;
import net.milenix.util.Profiler;
import net.milenix.views.View;

import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

public class JSONMaker {
  /**
   * Default filter; setFilter falls back to it on null.
   */
  public static Predicate<AlbumObject> ALL_FILTER = ao -> true;
  /**
   * Drops view objects from getTree output.
   */
  public static Predicate<AlbumObject> NO_VIEWS_FILTER = ao -> !ao.isView();
  
  private AlbumBean engine; // The album engine
  /**
   * Objects per data page; with 0 every object goes into data1.json.
   */
  private int paging = 0; // 0 means no paging
  /**
   * Variable names whose values are copied from each object's scope into its record under the same
   * key.
   */
  private String[] includes = new String[0];
  /**
   * When false, getTree lists only the root folder's direct children.
   */
  private boolean makeTree = true;
  /**
   * Called on each finished non-tree-style record, after all built-in fields are set, so it can
   * add or change fields.
   */
  private BiConsumer<AlbumObject, MyJSONObject> consumer;
  /**
   * Pending background page writes, drained and cleared by waitUntilDoneWritingPages.
   */
  private List<Future> futures = new ArrayList<>();
  private boolean includeLocation = true;
  /**
   * Applied only by getTree, not by data pages or tree.json.
   */
  private Predicate<AlbumObject> filter = ALL_FILTER;
  /**
   * The pattern appends a literal Z and the formatter is set to UTC in init, and
   * SimpleDateFormat is not thread-safe, so one instance must not be shared across threads.
   */
  private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  private boolean prettyPrint;
  
  public int getPaging() {
    return paging;
  }

  public void setPaging(int paging) {
    this.paging = paging;
  }

  public boolean isMakeTree() {
    return makeTree;
  }

  public void setMakeTree(boolean makeTree) {
    this.makeTree = makeTree;
  }

  public String[] getIncludes() {
    return includes;
  }

  public Predicate<AlbumObject> getFilter() {
    return filter;
  }

  public void setFilter(Predicate<AlbumObject> filter) {
    this.filter = filter != null ? filter : ALL_FILTER;
  }
  
  public void setIncludes(String[] includes) {
    this.includes = includes;
  }
  
  public JSONMaker(AlbumBean engine) {
    this.engine = engine;    
    init();
  }

  public boolean isIncludeLocation() {
    return includeLocation;
  }

  public void setIncludeLocation(boolean includeLocation) {
    this.includeLocation = includeLocation;
  }
  
  public void forEach(BiConsumer<AlbumObject, MyJSONObject> consumer) {
    this.consumer = consumer;
  }
  
  /**
   * Starts from init's defaults, so a prettyPrint value in the config file overrides the global
   * setting. Keys missing from the file keep their defaults, and a parse error is logged and
   * leaves all defaults in place.
   */
  public JSONMaker(AlbumBean engine, File configFile) throws FileNotFoundException, IOException {
    this.engine = engine;    
    init();
    try (Reader reader = new FileReader(configFile)) {
      try {
        JsonObject config = (JsonObject)Jsoner.deserialize(reader);
        if (config.containsKey("paging")) {
          // The JSON parser yields numbers as BigDecimal, so a value of 20.7 becomes paging 20.
          setPaging(((BigDecimal)config.get("paging")).intValue());
        }
        if (config.containsKey("include")) {
          JsonArray includes = (JsonArray)config.get("include");
          setIncludes(includes.toArray(new String[includes.size()]));
        }
        if (config.containsKey("makeTree")) {
          setMakeTree((Boolean)config.get("makeTree"));
        }
        if (config.containsKey("prettyPrint")) {
          setPrettyPrint((Boolean)config.get("prettyPrint"));
        }
      } catch (JsonException ex) {
        MileNix.logger.warning(ex.toString());
      }
    }
    MileNix.logger.finer("Using paging: " + getPaging());
  }
  
  public String getTreeAsString(AlbumObject rootFolder) throws IOException {
    return toJson(getTree(rootFolder));
  }
  
  public MyJSONObject getTree(AlbumObject rootFolder) throws IOException {
    // createJsonObject reads the folder's variable scope, so it is registered first if it is
    // missing.
    if (rootFolder.getVars() == null) {
      engine.registerVariables(rootFolder, engine.rootOutputDir, false);
    }
    // The root record is tree-style: it has no category or deepCounters, and the consumer is not
    // called for it.
    MyJSONObject rootNode = createJsonObject(rootFolder, true);
    getTree(rootFolder, rootNode);
    return rootNode;
  }

  void makeDataPages(AlbumObject folder, File outputDir, AlbumObject[] allObjects) throws IOException {
    try (Profiler.Sample _s = Profiler.profile()) {
      MyJSONObject current = createJsonObject(folder);
      // The folder's own header on each page carries no category.
      current.remove("category");

      MyJSONObject album = new MyJSONObject();
      album.putNotEmpty("title", engine.root.getTitle());
      album.putNotEmpty("description", engine.root.getComment());
      current.putNotEmpty("album", album);

      if (paging == 0) { // No paging
        makeDataPage(current, outputDir, allObjects, 0);
      } else {
        // Page count is (n-1)/paging+1. For example, 45 objects with paging 20 give 44/20=2, so
        // pages 0 to 2 write data1.json to data3.json. With 0 objects, -1/20 truncates to 0, so
        // one empty page is still written.
        for (int page = 0; page <= (allObjects.length - 1) / paging; page++) {
          // The same header object is reused, and each page overwrites its "objects" and "paging"
          // keys before being serialized.
          makeDataPage(current, outputDir, allObjects, page);
        }
      }
    }
  }
  
  private void makeDataPage(MyJSONObject current, File outputDir, AlbumObject[] allObjects, int page) throws IOException {
    // TargetPage wraps the output file, and its writeChangesBg call below returns a Future that is
    // queued for later waiting.
    TargetPage dataPage = new TargetPage(new File(outputDir, getPageName(page)));
    JsonArray objects = new JsonArray();
    int last = allObjects.length;
    if (paging != 0) {
      // Page 1 with paging 20 covers indices 20 to 39, clipped to the array length below.
      last = (page + 1) * paging;
    }
    for (int i = paging * page; i < last && i < allObjects.length; i++) {
      AlbumObject ao = allObjects[i];
      // Excluded objects still use a slot, so a page can hold fewer than paging entries.
      if (ao.isIncluded()) {
        objects.add(createJsonObject(ao));
      }
    }
    current.put("objects", objects);

    if (paging != 0) {
      JsonObject pg = new JsonObject();
      if (page > 0) {
        pg.put("previous", getPageName(page-1));
      }
      // Uses the same last-page index as makeDataPages, so only the final page lacks "next".
      if (page < (allObjects.length - 1) / paging) {
        pg.put("next", getPageName(page+1));
      }
      current.putNotEmpty("paging", pg);
    }
    futures.add(dataPage.writeChangesBg(toJson(current), "UTF-8"));
  }
  
  // This method makes sure all written pages are done/flushed
  private void waitUntilDoneWritingPages() throws IOException {
    for (Future f : futures) {
      try {
        f.get();
      } catch (InterruptedException | ExecutionException ex) {
        // An IOException from the writer is rethrown as is; anything else, including an interrupt,
        // is wrapped in a new IOException.
        if (ex.getCause() instanceof IOException) {
          throw (IOException)ex.getCause();
        }
        throw new IOException(ex.getCause());
      }
    }
    // Clearing keeps later calls from waiting on writes that have already finished.
    futures.clear();
  }
  
  private String getPageName(int page) {
    // Page indexes are zero-based but file numbers start at 1: page 0 is data1.json.
    return "data" + (page+1) + ".json";
  }
  
  private MyJSONObject createJsonObject(AlbumObject ao) throws CircularFolderReferenceException {
    return createJsonObject(ao, false);
  }
  
  private String getTargetName(AlbumObject ao) {
    if (ao.isFolder()) {
      return ao.getName();
    }
    return engine.getTargetName(ao.getFile());
  }
  
  private MyJSONObject createJsonObject(AlbumObject ao, boolean treeStyle) throws CircularFolderReferenceException {
    MyJSONObject obj = new MyJSONObject();
    String targetName = ao.getWebName();
    obj.put("name", targetName);
    if (ao.isFolder()) {
      // A folder's path is the parent of its closeup path, while a file's path is its URL-encoded
      // web name.
      obj.put("path", IO.parentOf((String)ao.getVars().get("closeupPath")));
      if (engine.isLinkInternally(ao)) {
        obj.put("internalLink", true);
      }
    } else {
      obj.put("path", IO.urlEncode(targetName));
    }
    if (ao.getCategory() == Category.webLocation) {
      try {
        WebLocation wl = new WebLocation(ao.getFile());
        // A web location's path is replaced by its URI. If reading the location fails, the encoded
        // name set above is kept.
        obj.put("path", wl.getURI().toASCIIString());
      } catch (IOException ex) {
      }
    }
    if (ao.isHidden()) {
      obj.put("hidden", "true");
    }
    if (!treeStyle) {
      obj.put("category", ao.getCategory().name());
    }
    obj.putNotEmpty("title", ao.getTitle());
    obj.putNotEmpty("comment", ao.getComment());
    obj.put("fileDate", dateFormatter.format(new Date(ao.getFile().lastModified())));
    obj.putNotEmpty("rating", ao.getRating());
    if (ao.getFlag() != Flag.NoFlag) {
      obj.put("flag", ao.getFlag().name());
    }
    // Splits on a comma plus at most one whitespace, so "a, b,c" gives ["a","b","c"]. An empty
    // string gives one empty element.
    obj.put("keywords", ao.getKeywords().split(",\\s?"));

    XmpManager xmp = ao.getXmpManager();
    if (xmp != null) {
      // An XMP error stops reading at that point, and fields already added stay.
      try {
        obj.putNotEmpty("creator", xmp.getCreator());
        obj.putNotEmpty("rights", xmp.getRights());
        obj.putNotEmpty("rightsURL", xmp.getRightsURL());
        obj.putNotEmpty("projectionType", xmp.getXMPMeta().getPropertyString("http://ns.google.com/photos/1.0/panorama/", "ProjectionType"));
      } catch (XMPException ex) {
      }
    }

    Scope vars = ao.getVars();
    // The root object (no parent) is looked up through its Scope directly; other objects use the
    // scope's map.
    Map<String,Object> locals = ao.getParent() == null ? vars : vars.getMap();

    for (String var: includes) {
      Object value = locals.get(var);
      if (value instanceof Enum) {
        // Enum values are stored by name so the JSON holds a plain string.
        value = ((Enum)value).name();
      }
      obj.putNotEmpty(var, value);
    }

    if (ao.getCategory() != Category.webPage) {

      // Web pages get no image or original block. Folders get neither an image nor a file size,
      // but they do get theme, counters and view.
      if (!ao.isFolder()) {
        MyJSONObject image = new MyJSONObject();
        image.putNotEmpty("path", vars.get("imagePath"));
        image.putNotEmpty("width", vars.get("imageWidth"));
        image.putNotEmpty("height", vars.get("imageHeight"));

        // The image rendition list comes from the "imageRenditions" variable; a null list adds no
        // "renditions" key.
        addRenditions(image, (List)vars.get("imageRenditions"));

        obj.putNotEmpty("image", image);
      }

      if (ao.getCategory() != Category.webLocation) {
        MyJSONObject original = new MyJSONObject();
        original.putNotEmpty("path", vars.get("originalPath"));
        // Dimensions are only added when there is an original path
        if (!original.isEmpty()) {
          original.putNotEmpty("width", vars.get("originalWidth"));
          original.putNotEmpty("height", vars.get("originalHeight"));
        }
        obj.putNotEmpty("original", original);
      }
    }

    MyJSONObject thumb = new MyJSONObject();
    thumb.putNotEmpty("path", vars.get("thumbPath"));
    thumb.putNotEmpty("width", vars.get("thumbWidth"));
    thumb.putNotEmpty("height", vars.get("thumbHeight"));

    addRenditions(thumb, (List)vars.get("thumbRenditions"));
    
    obj.putNotEmpty("thumb", thumb);
    
    if (ao.isFolder()) {
      MyJSONObject theme = new MyJSONObject();
      if (ao.getVars().containsKey("themePath")) {
        theme.putNotEmpty("path", vars.get("themePath"));
        theme.putNotEmpty("width", vars.get("themeWidth"));
        theme.putNotEmpty("height", vars.get("themeHeight"));
      }
      obj.putNotEmpty("theme", theme);
      
      if (!treeStyle) {
        // Deep counters appear only on data-page records, and getDeepJSON uses the "counters" key
        // to find folders.
        obj.put("deepCounters", createCounters(ao, true));
      }
      obj.put("counters", createCounters(ao, false));
      View view = (View)vars.get("view");
      if (view != null) {
        MyJSONObject viewObj = new MyJSONObject();
        // Only the view's simple class name is exported, not its settings.
        viewObj.put("type", view.getClass().getSimpleName());
        obj.put("view", viewObj);
      }
    } else {
      // Size in bytes of the file on disk.
      obj.put("fileSize", ao.getFile().length());
    }
    
    switch (ao.getCategory()) {
      case image:
        obj.putNotEmpty("camera", createCamera(ao));
        break;
      case video:
        obj.putNotEmpty("video", createVideo(ao));
        break;
      default:
    }
    // The consumer runs last so it sees the complete record.
    if (!treeStyle && consumer != null) {
      consumer.accept(ao, obj);
    }
    return obj;
  }
  
  private JsonObject createCounters(AlbumObject folder, boolean deep) throws CircularFolderReferenceException {
    // The deep flag is passed straight to the counting utility, giving totals for the whole
    // subtree or only the folder's direct children.
    CategoryCounters cnt = MileNixUtilities.countCategories(folder, deep);
    MyJSONObject counters = new MyJSONObject();
    counters.putNotEmpty("total", cnt.getTotalCount());
    counters.putNotEmpty("files", cnt.getFileCount());
    counters.putNotEmpty("folders", cnt.getCount(Category.folder));
    counters.putNotEmpty("images", cnt.getCount(Category.image));
    counters.putNotEmpty("videos", cnt.getCount(Category.video));
    counters.putNotEmpty("audios", cnt.getCount(Category.audio));
    counters.putNotEmpty("webPages", cnt.getCount(Category.webPage));
    counters.putNotEmpty("others", cnt.getCount(Category.other));
    return counters;
  }
  
  private MyJSONObject createCamera(AlbumObject ao) {
    MyJSONObject camera = new MyJSONObject();
    Scope vars = ao.getVars();
    // Only positive camera timestamps are formatted, as UTC with the fixed Z suffix.
    if (ao.getMetadata().cameraDate > 0) {
      camera.putNotEmpty("originalDate", dateFormatter.format(new Date(ao.getMetadata().cameraDate)));
    }
    putVar("resolution", vars, camera);
    putVar("flash", vars, camera);
    putVar("focalLength", vars, camera);
    putVar("focalLength35mm", vars, camera);
    putVar("exposureTime", vars, camera);
    putVar("aperture", vars, camera);
    putVar("focusDistance", vars, camera);
    putVar("cameraMake", vars, camera);
    putVar("cameraModel", vars, camera);
    putVar("isoEquivalent", vars, camera);
    if (includeLocation) {
      camera.putNotEmpty("location", createLocation(ao));
    }
    return camera;
  }
  
  private void putVar(String name, Scope vars, MyJSONObject json) {
    json.putNotEmpty(name, vars.get(name));
  }
  
  private MyJSONObject createVideo(AlbumObject ao) {
    MyJSONObject video = new MyJSONObject();
    Scope vars = ao.getVars();
    video.putNotEmpty("fps", vars.get("videoFPS"));
    if (vars.containsKey("videoDuration")) {
      video.putNotEmpty("duration", vars.get("videoDuration").toString());
    }
    video.putNotEmpty("path", ao.getVars().get("originalPath"));
    video.putNotEmpty("height", vars.get("videoHeight"));
    video.putNotEmpty("width", vars.get("videoWidth"));
    return video;
  }
  
  private MyJSONObject createLocation(AlbumObject ao) {
    MyJSONObject gps = new MyJSONObject();
    Scope vars = ao.getVars();
    String loc = (String)vars.get("gpsLocation");
    if (loc != null) {
      // gpsLocation must hold two comma-separated numbers, latitude first. For example,
      // "59.3,18.1" gives lat 59.3 and long 18.1, and a malformed value throws here.
      String[] tokens = loc.split(",");
      gps.put("lat", Float.parseFloat(tokens[0]));
      gps.put("long", Float.parseFloat(tokens[1]));
    }
    gps.putNotEmpty("longitude", vars.get("gpsLongitude"));
    gps.putNotEmpty("latitude", vars.get("gpsLatitude"));
    gps.putNotEmpty("altitude", vars.get("gpsAltitude"));
    return gps;
  }
  
  void makeTree(AlbumObject rootFolder, File outputDir) throws IOException {
    try (Profiler.Sample _s = Profiler.profile()) {
      TargetPage treePage = new TargetPage(new File(outputDir, "tree.json"));
      MyJSONObject rootNode = createJsonObject(rootFolder, true);
      // tree.json lists only included folders, nested under "folders", with tree-style records.
      makeTree(rootFolder, rootNode);
      // The tree.json write runs in the background.
      treePage.writeChangesBg(toJson(rootNode), "UTF-8");
    }
  }

  void makeTree(AlbumObject folder, MyJSONObject node) throws IOException {
    JsonArray children = new JsonArray();
    for (AlbumObject ao: folder.getChildren()) {
      if (ao.isIncluded() && ao.isFolder()) {
        MyJSONObject child = createJsonObject(ao, true);
        makeTree(ao, child);
        children.add(child);
      }
    }
    node.putNotEmpty("folders", children);
  }
  
  private void getTree(AlbumObject folder, MyJSONObject node) throws CircularFolderReferenceException {
    JsonArray children = new JsonArray();
    for (AlbumObject ao: folder.getChildren()) {
      // Unlike makeTree, this includes files and applies the filter.
      if (ao.isIncluded() && filter.test(ao)) {
        // Children are built as non-tree records, so they carry category and deepCounters and
        // reach the consumer.
        MyJSONObject child = createJsonObject(ao);
        if (ao.isFolder() && makeTree) {
          getTree(ao, child);
        }
        children.add(child);
      }
    }
    node.putNotEmpty("objects", children);
  }

  public boolean isPrettyPrint() {
    return prettyPrint;
  }

  public void setPrettyPrint(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }
  
  public void makeDeepJSONData(File outputDir) throws IOException {
    try (Profiler.Sample _s = Profiler.profile("Making deep-data.json")) {
      // Pages are read back from disk below, so all pending writes must finish first.
      waitUntilDoneWritingPages();
      JsonObject json = getDeepJSON(outputDir);
      // Only the top-level path and fileDate are dropped; merged subfolder entries keep theirs.
      json.remove("path");
      json.remove("fileDate");
      File dest = new File(outputDir, "deep-data.json");
      long lastModified = dest.lastModified();
      String oldMD5 = "";
      if (lastModified > 0L) {
        // The old digest is computed only when the file already exists.
        oldMD5 = DigestUtil.md5(dest);
      }
      MessageDigest md = MessageDigest.getInstance("MD5");
      // The digest is computed from the bytes as they are written, so the new file is not read
      // back.
      try (Writer writer = new OutputStreamWriter(new DigestOutputStream(new FileOutputStream(dest), md), Charset.forName("UTF-8"))) {
        json.toJson(writer);
      }
      String newMD5 = DigestUtil.md5(md);
      if (newMD5.equals(oldMD5)) {
        // Unchanged content: restore the previous modification time
        dest.setLastModified(lastModified);
      }
    } catch (NoSuchAlgorithmException ex) {
      // Shouldn't happen
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Reads data1.json from outputDir and drops its album header. For every entry carrying
   * "counters" (a folder), it repeats this on the subdirectory named by that entry's name. It then
   * puts all of the result's keys into the entry, overwriting keys that share a name. Only the
   * first page of each folder is read.
   */
  JsonObject getDeepJSON(File outputDir) throws IOException {
    JsonObject json;
    try (Reader reader = new InputStreamReader(new FileInputStream(new File(outputDir, getPageName(0))), "UTF-8")) {
      json = (JsonObject)Jsoner.deserialize(reader);
    } catch (JsonException ex) {
      throw new IOException("Error parsing " + new File(outputDir, getPageName(0)), ex);
    }
    json.remove("album");
    // Folders (objects with counters) get their own data merged in
    ((List<JsonObject>)json.get("objects")).parallelStream()
        .filter(item -> item.containsKey("counters"))
        .forEach(item -> {
      // Each folder's data is expected in a subdirectory named by its web name.
      String name = (String)item.get("name");
      try {
        JsonObject content = getDeepJSON(new File(outputDir, name));
        // Each parallel task changes only its own item, so the entries are updated independently.
        item.putAll(content);
      } catch (IOException ex) {
        // A subfolder that cannot be read or parsed is printed, and its entry is left unmerged.
        System.out.println(ex);
      }
    });
    return json;
  }
  
  private Object stripFirstFolder(String path) {
    int slashIndex = path.indexOf('/');
    if (slashIndex != -1) {
      return path.substring(slashIndex+1);
    }
    return path;
  }
  
  private String toJson(JsonObject o) {
    String s = o.toJson();
    // Pretty printing reformats the compact string, so the field only changes layout, not content.
    return prettyPrint ? Jsoner.prettyPrint(s) : s;
  }

  private static void addRenditions(MyJSONObject obj, List<Rendition> renditions) {
    if (renditions != null) {
      JsonArray arr = new JsonArray();
      for (Rendition r: renditions) {
        JsonObject o = new JsonObject();
        o.put("name", r.getEncodedName());
        o.put("width", r.getWidth());
        o.put("height", r.getHeight());
        arr.add(o);
      }
      // The key is added only when a list exists, so a null list leaves the object unchanged.
      obj.put("renditions", arr);
    }
  }

  private void init() {
    prettyPrint = Config.getConfig().isPrettyPrintJSON();
    // Both constructors run this before anything else, so the config file can still override
    // prettyPrint and every date is written in UTC.
    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
}
