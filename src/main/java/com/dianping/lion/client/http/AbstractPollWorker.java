/*
 * Runs one background loop that takes poll requests from a queue, posts each as JSON to the node
 * the NodeLocator points at, and hands the outcome to the request's PollFuture. Subclasses supply
 * two methods: issueLongPoll, which the loop calls after each poll to queue the next long poll,
 * and parsePollResult, which decodes a 200 body. Callers use get to queue a request and wait for
 * it, and get cancels a long poll in flight so the queued request is reached sooner. The locator
 * must be set before the first request is polled.
 */
package com.dianping.lion.client.http;

import com.dianping.cat.Cat;
import com.dianping.lion.client.LionException;
import com.dianping.lion.client.http.domain.AbstractPollParams;
import com.dianping.lion.client.http.domain.PollCallback;
import com.dianping.lion.client.http.domain.PollFuture;
import com.dianping.lion.client.http.domain.PollResult;
import com.dianping.lion.client.http.domain.PollTypeEnum;
import com.dianping.lion.client.http.node.NoNodeException;
import com.dianping.lion.client.http.node.Node;
import com.dianping.lion.client.http.node.NodeLocator;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.meta.MetaConfigManager;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.LogUtils;
import com.dianping.lion.client.util.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractPollWorker implements HttpConstants {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private CloseableHttpClient httpClient;
    /**
     * Unbounded, so add refuses nothing; dropping of superseded long polls is done by
     * getPollRequest.
     */
    private BlockingQueue<PollFuture> pollQueue = new LinkedBlockingQueue<PollFuture>();
    /**
     * Written by the poll thread and read by get and stop on other threads, hence volatile.
     */
    private volatile PollFuture currentRequest;
    private ExecutorService pollExecutor;
    private final AtomicBoolean pollTaskStarted = new AtomicBoolean(false);
    private Monitor monitor = MonitorLoader.getMonitor();
    private MetaConfigManager metaConfig = MetaConfigManager.getInstance();
    private NodeLocator locator;

    private String urlTemplate = URL_TEMPLATE;

    /**
     * Does not start polling; the subclass calls start once its own fields are set.
     */
    protected AbstractPollWorker(ExecutorService pollExecutor) {
        initHttp();
        this.pollExecutor = pollExecutor;
    }

    private void initHttp() {
        // The read timeout equals the poll timeout, so a long poll that the server holds open that
        // long ends in SocketTimeoutException, which doPollWithRetry treats as a normal empty
        // result.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
                .setSocketTimeout(metaConfig.getPollTimeout()) // 读超时
                .setConnectTimeout(CONNECT_TIMEOUT)
                .build();
        // One connection per route and two in total suit the single poll thread; a linger of 0
        // makes close reset the connection instead of waiting to flush.
        httpClient = HttpClients.custom()
                .setMaxConnPerRoute(1)
                .setMaxConnTotal(2)
                .setDefaultSocketConfig(SocketConfig.custom().setSoLinger(0).build())
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public NodeLocator getLocator() {
        return locator;
    }

    public void setLocator(NodeLocator locator) {
        this.locator = locator;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    /**
     * 线程同步
     */
    public synchronized <T> T get(AbstractPollParams params, PollCallback callback) throws Exception {
        // The method is synchronized, so only one caller at a time gets here. The caller blocks
        // until the loop delivers a result or the poll timeout elapses. If HTTP is disabled, the
        // request is not queued and null is returned.
        PollFuture future = new PollFuture(params, callback);
        if (addPollRequest(future)) {
            PollFuture curReq = currentRequest;
            // Only a long poll is aborted to make room; a non-long request in flight is left to
            // finish, and the new one waits its turn.
            if (curReq != null && curReq.getCallback().getPollType() == PollTypeEnum.LONG) {
                logger.info("aborting long poll: " + curReq.getPollParams());
                curReq.cancel(true);
            }
            try {
                return (T) future.get(metaConfig.getPollTimeout(), TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // The loop's failure is rethrown unwrapped when it is an Exception; an Error or
                // other Throwable is wrapped in LionException.
                if (e.getCause() instanceof Exception) {
                    throw (Exception)e.getCause();
                }
                throw new LionException(e.getCause());
            }
        }
        logger.warn("failed to add poll request: " + params);

        return null;
    }

    protected abstract void issueLongPoll();

    protected abstract PollResult parsePollResult(String result) throws IOException;

    /**
     * Body of the single poll thread; it keeps looping until interrupted, which stop causes
     * through shutdownNow.
     */
    public class PollTask implements Runnable {
        boolean stop = false;

        @Override
        public void run() {
            while (!stop && !Thread.currentThread().isInterrupted()) {
                try {
                    if (metaConfig.isHttpEnabled()) {
                        doPoll();
                    } else { // 即使http不可用，也应继续运行，之后http可用时会重新订阅长轮询
                        // While HTTP is off, the loop rechecks once a minute instead of polling.
                        Thread.sleep(60000L);
                    }
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored, so the loop ends, as stop() means it to.
                    logger.warn("lion http poll task is interrupted", e1);
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    // Any other failure is logged and the loop continues with the next request.
                    LogUtils.logException(logger, 10, "failed to poll http config", e);
                }
            }
            logger.error("PollTask exited!");
        }

        /**
         * 取出poll队列队列中的一个请求，并执行
         *
         * @throws InterruptedException
         */
        private void doPoll() throws InterruptedException {
            // Waits up to a second for a request; null means the queue stayed empty, and the loop
            // goes round again to recheck whether HTTP is enabled.
            currentRequest = getPollRequest();
            if (currentRequest == null) return;
            if (PollTypeEnum.isLongPollType(currentRequest.getCallback())) {
                // 如果hold住参数的长轮询，让出50ms，再取下一个（防止出现cancel之前请求的情况）
                TimeUnit.MILLISECONDS.sleep(50);
                // If anything arrived during the pause, the request is taken again through
                // getPollRequest, and the long poll already taken is replaced by it.
                if (pollQueue.size() > 0) {
                    currentRequest = getPollRequest();
                }
            }
            doPoll(currentRequest);

            // 如果http可用则重新订阅长轮询
            if (metaConfig.isHttpEnabled()) {
                // Runs after every poll, failed ones included, so a long poll stays subscribed.
                issueLongPoll();
            }
        }

        private PollFuture getPollRequest() throws InterruptedException {
            // While the taken request is a long poll and more are queued, it is dropped for the
            // next one. Example: a queue of [L1, L2, S] returns S, [L1, L2] returns L2, and [S,
            // L1] returns S at once.
            PollFuture pollRequest = pollQueue.poll(1, TimeUnit.SECONDS);
            if (pollRequest == null) return null;
            while (PollTypeEnum.isLongPollType(pollRequest.getCallback()) && pollQueue.size() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("skiped poll request: " + pollRequest.getPollParams());
                }
                pollRequest = pollQueue.poll(1, TimeUnit.SECONDS);
                if (pollRequest == null) return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("took poll request: " + pollRequest.getPollParams());
            }
            return pollRequest;
        }

        private void doPoll(PollFuture pollRequest) throws InterruptedException {
            MonitorTransaction t = monitor.newTransaction("Lion.HTTP", this.getClass().getSimpleName());
            t.setStatus(Monitor.SUCCESS);
            try {
                Object result = doPollWithRetry(pollRequest, MAX_TRIES);
                t.addData("configs", result == null ? 0 : ((List) result).size());
                pollRequest.setResult(result);
            } catch (NoNodeException nne) { // 收敛到此处
                // Failures are handed to the future as its result instead of being thrown out of
                // the loop.
                pollRequest.setResult(nne);
                t.setStatus(nne);
                Thread.sleep(30000L); // 没节点时，sleep 30s
            } catch (Throwable e) {
                t.setStatus(e);
                pollRequest.setResult(e);
            } finally {
                t.complete();
                // Cleared on every path so get and stop no longer see a finished request.
                currentRequest = null;
            }
        }


        /*
           * @return success:List<ConfigValue>  or null, isn't success: null
           */
        private Object doPollWithRetry(PollFuture request, int maxTries) throws IOException, NoNodeException {
            // Each pass posts to the locator's current node. An empty 200 body, a timeout or an
            // abort returns null with the node marked up. A successful PollResult returns its
            // result. A failed PollResult or any other IOException marks the node down and moves
            // to the next node until maxTries is reached. A non-200 status moves on but returns
            // null at once. Example with maxTries 3: IOExceptions on tries 1 and 2 advance the
            // locator, and the third is rethrown.
            int tryCount = 1;
            while (true) {
                CloseableHttpResponse response = null;
                Node node = locator.get();
                String url = String.format(urlTemplate, node.getAddress());
                try {
                    HttpPost post = new HttpPost(url);
                    String json = JsonUtils.toJson(request.getPollParams());
                    String logNode = node.toString();
                    String logPollType = request.getCallback().getPollType().name().toLowerCase();
                    logger.info("{} {} poll request params:{}", logNode, logPollType, json);
                    post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                    // The post is attached to the future before the cancel check; an already
                    // cancelled future sends nothing and yields null.
                    request.setPost(post);
                    if (request.isCancelled()) return null;
                    response = httpClient.execute(post);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                        if (StringUtils.isEmpty(result)) {
                            node.setState(true);
                            return null;
                        }
                        PollResult pollResult = parsePollResult(result);
                        if (pollResult.isSuccess()) {
                            node.setState(true);
                            logger.info("{} {} poll response  success", logNode, logPollType);
                            return pollResult.getResult();
                        } else {
                            node.setState(false);
                            if (tryCount < maxTries) {
                                logger.info(String.format("failed to poll http config:[%s], try other server...", pollResult.getMessage()));
                                locator.next();
                            } else {
                                logger.warn("failed to poll http config: " + pollResult.getMessage());
                                return null; // 返回
                            }
                        }
                    } else {
                        String message = EntityUtils.toString(response.getEntity(), "UTF-8");
                        logger.warn("try other server, http status not ok : {}. {}", response.getStatusLine().getStatusCode(), message);
                        node.setState(true); // 非异常情况都认为error没出在连接上
                        locator.next();
                        return null;
                    }
                } catch (IOException ioe) {
                    if (isRequestTimeout(ioe)) {
                        logger.warn("long poll timed out: " + JsonUtils.toJson(request.getPollParams()));
                        node.setState(true); // 超时是正常的
                        return null;
                    }
                    // An aborted request is not counted against the node.
                    if (isRequestAborted(ioe)) {
                        logger.info("long poll aborted: " + JsonUtils.toJson(request.getPollParams()));
                        node.setState(true);
                        return null;
                    }
                    node.setState(false);
                    if (tryCount < maxTries) {
                        logger.info(String.format("failed to poll http config[%s], try other server...", ioe.getMessage()));
                        locator.next();
                    } else {
                        throw ioe;
                    }
                } finally {
                    try {
                        // Closes the response on every path, including returns from the try; a
                        // failed close is ignored.
                        if (response != null) response.close();
                    } catch (IOException e) {
                    }
                }
                // Counts the attempt that just failed; reaching maxTries ends with null.
                if (tryCount++ >= maxTries) {
                    return null;
                }
            }
        }

        private boolean isRequestTimeout(IOException ioe) {
            // With the read timeout set to the poll timeout, this is how a long poll with nothing
            // to report ends.
            return ioe instanceof SocketTimeoutException;
        }

        private boolean isRequestAborted(IOException ioe) {
            if (ioe instanceof RequestAbortedException) {
                return true;
            }
            // A read broken by the socket being closed underneath it surfaces as this
            // SocketException, which is matched by its exact message.
            if (ioe instanceof SocketException && "Socket closed".equals(ioe.getMessage())) {
                return true;
            }
            return false;
        }
    }

    protected boolean addPollRequest(PollFuture pollRequest) {
        // Returns false without queuing when HTTP is disabled; otherwise add on the unbounded
        // queue succeeds.
        if (metaConfig.isHttpEnabled()) {
            boolean added = pollQueue.add(pollRequest);
            if (added && logger.isDebugEnabled()) {
                logger.debug("added poll request: " + pollRequest.getPollParams());
            }
            return added;
        }
        return false;
    }

    public void start() {
        // compareAndSet lets exactly one caller submit the task. A failed submit resets the flag
        // so start can be retried, logs through Cat and rethrows.
        if (!pollTaskStarted.compareAndSet(false, true)) return; // 已经启动了，直接返回
        try {
            pollExecutor.submit(new PollTask());
        } catch (Exception e) {
            pollTaskStarted.set(false);
            Cat.logError("AbstractPollWorker.start.error", e);
            throw e;
        }
    }

    public void stop() {
        // Queued requests are dropped, the one in flight is cancelled, the HTTP client is closed
        // and the poll thread is interrupted. The executor is shut down for good, so a later start
        // would be rejected by submit.
        pollQueue.clear();
        PollFuture request = currentRequest;
        if (request != null) {
            request.cancel(true);
        }
        try {
            httpClient.close();
        } catch (Exception e) {
        }

        pollExecutor.shutdownNow();
        pollTaskStarted.set(false);
    }
}
