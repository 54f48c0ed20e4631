/*
 * Singleton that keeps the client's meta settings in an in-memory map built from several sources.
 * On construction it loads custom overrides, seeds the map with built-in defaults, lays local
 * appenv properties and then per-key files over them, and fetches the remote metaConfig endpoint.
 * It then starts a background thread that fetches again after each refresh interval. A changed
 * remote value updates the map, notifies registered listeners and, when persistence is on, is
 * written back as a file named after the key. Lookups check system properties first, then custom
 * overrides, then the map.
 */
package com.dianping.lion.client.meta;

import com.dianping.lion.Constants;
import com.dianping.lion.Environment;
import com.dianping.lion.EnvironmentLoader;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.util.FileUtils;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.LionEnvHttpServersUtil;
import com.dianping.lion.client.util.LogUtils;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.dianping.lion.client.util.NetUtils;
import com.dianping.lion.client.util.StringUtils;
import com.dianping.lion.client.util.VersionUtils;
import com.dianping.lion.client.util.http.HttpClient;
import com.dianping.lion.client.util.http.HttpRequest;
import com.dianping.lion.client.util.http.HttpResponse;
import com.dianping.lion.client.util.http.HttpResult;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MetaConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(MetaConfigManager.class);
    /**
     * Eager instance: the constructor runs during static initialization, so the first use of this
     * class does file and network I/O and starts the refresh thread.
     */
    private static MetaConfigManager metaConfigManager = new MetaConfigManager();
    /**
     * Per-environment directory holding one file per key, where the file's content is that key's
     * value.
     */
    private String metaConfigDir = "/data/appdatas/lion/metaConfig/" + Environment.getEnvironment();
    //存放从meta中获取的lion配置的 map
    private ConcurrentMap<String, String> metaConfig;
    private Monitor monitor = MonitorLoader.getMonitor();
    /**
     * Replaced in init by whether the directory is accessible; it gates both reading key files at
     * startup and writing changes later.
     */
    private boolean persistEnabled;
    private String metaBaseUrl;
    private Random random = new Random();
    private ExecutorService refreshExecutor;
    //对meta配置改变感兴趣的观察者集合，当有新的观察者对meta配置改变感兴趣时，直接加入该集合即可
    private Set<MetaConfigListener> listeners;

    /**
     * A non-null value here pins its key: updateMeta ignores remote values for it and getConfig
     * returns it ahead of metaConfig.
     */
    private ConcurrentMap<String, String> customMetaConfig;

    //获取单例方法
    public static MetaConfigManager getInstance() {
        return metaConfigManager;
    }

    //构造函数，初始化MetaConfigManager
    private MetaConfigManager() {
        persistEnabled = true;
        // A lion.meta.url system property overrides the host that the env utility provides.
        metaBaseUrl = System.getProperty("lion.meta.url", LionEnvHttpServersUtil.getLionMetaHost());
        listeners = new CopyOnWriteArraySet<MetaConfigListener>();

        // init must come first because the refresh loop reads settings through getConfig, which
        // needs customMetaConfig and metaConfig to be set.
        init();
        startMetaSyncTask();
    }

    private void init() {
        // Startup layers overwrite each other in order: defaults, appenv, persisted files, then
        // remote values. The remote layer goes through updateMeta, so those values are also
        // persisted, and no listeners exist yet to be notified.
        try {
            //从自定义路径载入lion的配置项 customMetaConfig
            customMetaConfig = getMetaFromCustomConfig();
            //设置的默认值 metaConfig
            metaConfig = getDefaultMeta();

            // Appenv values only override keys already in the default map; unknown keys and blank
            // values are ignored.
            Properties properties = EnvironmentLoader.loadLocalAppenv();
            for (String key : metaConfig.keySet()) {
                String value = properties.getProperty(key);
                value = StringUtils.trimToNull(value);
                if (!StringUtils.isEmpty(value)) {
                    metaConfig.put(key, value);
                }
            }
            // If the directory can't be accessed, persistence stays off, so neither this file
            // overlay nor later writes happen.
            persistEnabled = FileUtils.ensureAccess(metaConfigDir);
            if (persistEnabled) {
                for (String key : metaConfig.keySet()) {
                    try {
                        //读取用户directory下的 metaConfig, key读取为 file名，value读取为File的内容
                        String value = FileUtils.read(metaConfigDir + File.separatorChar + key);
                        value = StringUtils.trimToNull(value);
                        if (null != value) {
                            metaConfig.put(key, value);
                        }
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                    }
                }
            }
            //读取lion元信息
            loadMeta();
        } catch (Throwable e) {
            // The error is logged and rethrown, so a startup failure escapes the constructor and
            // with it the static initialization of this class.
            logger.error("Lion MetaConfigManager init error:", e);
            throw e;
        }
    }

    /**
     * Reads custom properties only when lion.custom.meta.config.path is set; otherwise, or when
     * nothing loads, it returns an empty map, which pins no keys.
     */
    private ConcurrentMap<String, String> getMetaFromCustomConfig() {
        String customMetaPath = System.getProperty("lion.custom.meta.config.path");
        ConcurrentMap<String, String> map = new ConcurrentHashMap<String, String>();

        if (!StringUtils.isEmpty(customMetaPath)) {
            Properties props = EnvironmentLoader.loadAppenvFromCustomConfig();
            if (props != null) {
                for (Object k : props.keySet()) {
                    String key = k == null ? null : String.valueOf(k);
                    if (!StringUtils.isEmpty(key)) {
                        map.put(key, StringUtils.trimToNull(props.getProperty(key)));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Seeds the keys that init overlays from appenv and files; keys not listed here can still
     * enter the map later through updateMeta.
     */
    private ConcurrentMap<String, String> getDefaultMeta() {
        ConcurrentMap<String, String> defaultMeta = new ConcurrentHashMap<String, String>();
        // 服务上传到的服务器地址
        defaultMeta.put("uploadServers", "upload.lion.example");
        // 客户端上传配置的间隔时间
        defaultMeta.put("uploadInterval", "300000");
        // 每次上传的配置大小
        defaultMeta.put("uploadSize", "100");
        // 与lion服务端同步配置的时间间隔
        defaultMeta.put("syncInterval", "900000");
        // zookeeper地址
        defaultMeta.put("zkserver", "dev.lion.example:2181");
        // 泳道
        defaultMeta.put("swimlane", "");
        // set
        defaultMeta.put("set", "");
        // lion http服务地址
        defaultMeta.put("httpServers", "");
        // 是否开启zookeeper方式获取配置
        defaultMeta.put("zookeeperEnabled", "true");
        // 是否开启http方式获取配置
        defaultMeta.put("httpEnabled", "true");
        defaultMeta.put("pollTimeout", "120000");
        // 默认的架构组件
        defaultMeta.put("archComponents", "pigeon,lion,squirrel,avatar-cache");
        defaultMeta.put("whiteProjects", "pigeon");
        // 不读取的部分project
        defaultMeta.put("blackProjects", "ds,com,saas-uac,groupds,mercury,Gemini,zebra-router,puma-route,LionBusiness,zebra-table-rewrite,AdsBusiness,swallow,shardds");
        // 检查刷新间隔
        defaultMeta.put("refreshInterval", "60000");
        return defaultMeta;
    }

    //启动重新从lion服务同步的线程
    private void startMetaSyncTask() {
        // A single worker thread, so fetches from this loop run one after another and never
        // overlap.
        refreshExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-meta-refresh", true));

        refreshExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The loop ends only on interruption; any other exception is logged and the next
                // pass starts.
                while (!Thread.interrupted()) {
                    try {
                        // Read again on each pass so a remotely changed refreshInterval applies to
                        // the next sleep; for example, 60000 against a larger default becomes the
                        // default.
                        int refreshInterval = getRefreshInterval();
                        if (refreshInterval > 0) {
                            //定制时间间隔后重新从lion meta服务同步数据
                            Thread.sleep(refreshInterval);
                            loadMeta();
                        } else {
                            //间隔无效时只按系统默认间隔等待，不同步
                            Thread.sleep(Constants.DEFAULT_REFRESH_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the thread's interrupt flag, so
                        // returning here is what actually stops the task.
                        logger.warn("lion meta refresh task is interrupted");
                        return;
                    } catch (Exception e) {
                        LogUtils.logException(logger, 30, 10, "failed to refresh lion meta", e);
                    }
                }
            }
        });
    }

    private void loadMeta() {   //refresh
        // Each fetch is recorded as a monitor transaction that starts as success, switches to the
        // exception on failure, and is completed in finally.
        MonitorTransaction t = monitor.newTransaction("Lion", "RefreshMeta");
        t.setStatus(Monitor.SUCCESS);

        try {
            // The query identifies this client by environment, first local IP, app name and client
            // version.
            HttpRequest request = HttpRequest.builder()
                    .host(metaBaseUrl)
                    .path("/metaConfig")
                    .param("env", Environment.getEnvironment())
                    .param("ip", NetUtils.getFirstLocalIp())
                    .param("app", Environment.getAppName())
                    .param("cversion", VersionUtils.getCurrentVersion())
                    .build();

            HttpResponse response = HttpClient.execute(request);
            // A non-OK response or a result not marked as success leaves the current values
            // unchanged and logs nothing.
            if (response.isOK()) {
                //使用Http协议获取的response json格式的字符串 转化为 map
                HttpResult<Map<String, String>> result = JsonUtils.fromJson(response.getEntity(), new TypeReference<HttpResult<Map<String, String>>>() {
                });
                if (result.isSuccess()) {
                    //遍历解析结果，放入map中
                    for (Map.Entry<String, String> entry : result.getResult().entrySet()) {
                        // Values are trimmed, and blank ones become null, which updateMeta skips,
                        // so a remote fetch cannot clear a key.
                        updateMeta(entry.getKey(), StringUtils.trimToNull(entry.getValue()));
                    }
                }
            }
        } catch (Exception e) {
            t.setStatus(e);
            LogUtils.logException(logger, 30, 10, "failed to refresh meta config", e);
        } finally {
            t.complete();
        }
    }

    /**
     * Applies one pair if the key is not pinned by custom config and neither string is empty.
     * Example: remote swimlane "a" over the seeded value replaces it, logs the change, notifies
     * listeners and writes the file swimlane.
     */
    public void updateMeta(String key, String value) {
        //用户设置的自定义配置 或者 系统设置的lionmeta服务的默认配置，只会返回自定义配置
        if(customMetaConfig.containsKey(key) && customMetaConfig.get(key) != null){
            return;
        }
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
            //更新键值对
            String oldValue = metaConfig.put(key, value);
            //比较原来缓存的value值和新的值，判断是否需要更新
            if (!value.equals(oldValue)) {
                logger.info(String.format("meta config changed, %s: %s => %s", key, oldValue, value));
                //回调通知，meta配置被改变
                fireConfigChanged(key, value);
                //filedir: /data/appdatas/lion/metaConfig 向该路径下添加相应配置
                if (persistEnabled && isInsideMetaConfigDir(key)) {
                    try {
                        FileUtils.write(metaConfigDir + File.separator + key, value);
                    } catch (IOException e) {
                        LogUtils.logException(logger, 30, 10, "failed to persist meta config", e);
                    }
                }
            }
        }
    }


    /**
     * Resolves both paths canonically, which resolves ".." and links, and requires the target to
     * lie strictly below the base. Key "a" gives base/a and passes, while "../a" fails, and so
     * does any IOException.
     */
    private boolean isInsideMetaConfigDir(String key) {
        try {
            String base = new File(metaConfigDir).getCanonicalPath();
            String target = new File(metaConfigDir, key).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Order of lookup: JVM system property, then a non-null custom override, then metaConfig; it
     * returns null when none of them holds the key.
     */
    public String getConfig(String key) {
        //最优先去读取系统启动时自定义设置的配置
        if (System.getProperty(key) != null) {
            return System.getProperty(key);
        }
        //先去读取用户自定义的lion配置项
        if (customMetaConfig.containsKey(key)) {
            String customConfig = customMetaConfig.get(key);
            if (customConfig != null) {
                return customConfig;
            }
        }
        return metaConfig.get(key);
    }

    /**
     * A missing or non-numeric value gives 0, which callers read as disabled or as a cue to use
     * their minimum or default.
     */
    private int getIntConfig(String key) {
        int value = 0;
        try {
            value = Integer.parseInt(getConfig(key));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Only a case-insensitive "true" gives true; null or any other text gives false.
     */
    private boolean getBooleanConfig(String key) {
        return Boolean.parseBoolean(getConfig(key));
    }

    // 是否开启定时从lionmeta中同步配置信息
    public boolean isSyncEnabled() {
        // With the default of 900000 this is true; a value of 0, a negative number or non-numeric
        // text turns it off.
        return getIntConfig("syncInterval") > 0;
    }

    // 是否开启了定时上传配置信息到lion元信息服务器
    public boolean isUploadEnabled() {
        return getIntConfig("uploadInterval") > 0;
    }

    public int getRefreshInterval() {
        String value = getConfig("refreshInterval");
        // A blank value falls back to the default, and any other value is raised to at least the
        // default. Non-numeric text throws NumberFormatException here, unlike getIntConfig.
        return StringUtils.isEmpty(value) ? Constants.DEFAULT_REFRESH_INTERVAL : Math.max(Integer.parseInt(value), Constants.DEFAULT_REFRESH_INTERVAL);
    }

    public int getSyncInterval() {
        // Never reports less than the minimum, so a syncInterval that isSyncEnabled treats as off
        // (0) still returns META_CONFIG_SYNC_INTERVAL_MIN.
        return Math.max(getIntConfig("syncInterval"), Constants.META_CONFIG_SYNC_INTERVAL_MIN);
    }

    public int getUploadInterval() {
        return Math.max(getIntConfig("uploadInterval"), Constants.META_CONFIG_UPLOAD_INTERVAL_MIN);
    }

    public String getZookeeperAddress() {
        String value = getConfig("zkserver");
        // An empty or missing zkserver falls back to the same address as the built-in default.
        return StringUtils.isEmpty(value) ? "dev.lion.example:2181" : value;
    }

    public String getSwimlane() {
        String value = getConfig("swimlane");
        return StringUtils.isEmpty(value) ? Constants.DEFAULT_SWIMLANE : value;
    }

    public String getSet() {
        String value = getConfig("set");
        return StringUtils.isEmpty(value) ? Constants.DEFAULT_SET : value;
    }

    public Integer getUploadSize() {
        Integer value = getIntConfig("uploadSize");
        // Because getIntConfig gives 0 for bad input, zero, negative numbers and non-numeric text
        // all fall back to the constant.
        return value > 0 ? value : Constants.META_CONFIG_DEFAULT_UPLOAD_SIZE;
    }

    public String getHttpServers() {
        return getConfig("httpServers");
    }

    public String getUploadServers() {
        return getConfig("uploadServers");
    }

    public List<String> getHttpServerList() {
        String httpServers = getHttpServers();
        // Entries are not trimmed here, unlike getRandomServer, and a null httpServers value makes
        // split throw.
        return Arrays.asList(httpServers.split(","));
    }

    public String getRandomUploadServer() {
        return getRandomServer(getUploadServers());
    }

    public String getRandomHttpServer() {
        return getRandomServer(getHttpServers());
    }

    /**
     * Picks one comma-separated entry at random and trims it; for example, "a, b" gives "a" or
     * "b", and a blank entry gives null.
     */
    private String getRandomServer(String serverList) {
        //使用","分割出配置的服务器列表
        String[] servers = serverList.split(",");
        //从配置列表中随机返回某个服务器
        String randomServer = servers[random.nextInt(servers.length)];
        return StringUtils.trimToNull(randomServer);
    }

    public int getBatchThreshold() {
        Integer value = getIntConfig("batchThreshold");
        // batchThreshold is not seeded in the default map, so this returns 4 unless some source
        // sets a positive value.
        return value > 0 ? value : 4;
    }

    public boolean isHttpEnabled() {
        return getBooleanConfig("httpEnabled");
    }

    public boolean isZookeeperEnabled() {
        return getBooleanConfig("zookeeperEnabled");
    }

    public int getPollTimeout() {
        // No floor is applied, so a missing or non-numeric value returns 0.
        return getIntConfig("pollTimeout");
    }

    public String getArchComponents() {
        String value = getConfig("archComponents");
        return value == null ? "pigeon,lion,squirrel,avatar-cache" : value;
    }

    public String getWhiteProjects() {
        String value = getConfig("whiteProjects");
        return value == null ? "whiteProjects" : value;
    }

    public String getBlackProjects() {
        String value = getConfig("blackProjects");
        return value == null ? "blackProjects" : value;
    }

    public String getLastWorkingConfigDir() {
        String value = getConfig("lastWorkingConfigDir");
        // lastWorkingConfigDir is not seeded, so this path is returned unless a system property,
        // custom config or remote update sets the key.
        return value == null ? "/data/appdatas/lion/lastWorkingConfig" : value;
    }

    /**
     * Listeners run one after another on the caller's thread, either during startup or on the
     * refresh thread.
     */
    private void fireConfigChanged(String key, String value) {
        //遍历自己的观察者，处理meta的更改
        for (MetaConfigListener listener : listeners) {
            try {
                // A listener that throws is logged and skipped, so the remaining listeners are
                // still notified.
                listener.metaConfigChanged(key, value);
            } catch (Throwable t) {
                LogUtils.logException(logger, 30, 10, "failed to notify meta config listener", t);
            }
        }
    }

    /**
     * The copy-on-write set drops duplicate registrations and allows registering while a
     * notification is running; a new listener is not told about values that changed before it was
     * added.
     */
    public void addConfigListener(MetaConfigListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
