// Stand-in for the maker's SDS core bureau destinations (not available): gives the dispatcher that sends a bureau its batch files
// and the retriever that fetches a file from the bureau: by FTP to the bureau's FTP site, or in a local folder when the setting
// batch.transport is LOCAL. The dispatcher is wrapped by the bureau type's adapter class, setting batchDispatcherAdapter
// (destination.type.TYPE.batchDispatcherAdapter, else destination.default.batchDispatcherAdapter), built with
// (BatchDispatcher, InboundFileType).
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BatchRetrieverDispatcherFactoryException;
import com.evvalio.sds.destination.DestinationConfigManager;

public class BatchRetrieverDispatcherFactory {

    /** The setting key of the dispatcher adapter class. */
    public static final String DISPATCHER_ADAPTER = "batchDispatcherAdapter";

    private static final BatchRetrieverDispatcherFactory instance = new BatchRetrieverDispatcherFactory();

    private BatchRetrieverDispatcherFactory() {
    }

    public static BatchRetrieverDispatcherFactory getInstance() {
        return instance;
    }

    /** A dispatcher of the bureau's batch files (with no file name yet: the adapter names it). */
    public BatchDispatcher getBatchDispatcher(BureauDestination bureau) throws BatchRetrieverDispatcherFactoryException {
        BatchDispatcher dispatcher = isLocal() ? new LocalBatchTransfer(null) : new FTPBatchTransfer(null);
        String adapter = setting(bureau.getDestinationType(), DISPATCHER_ADAPTER);
        try {
            return (BatchDispatcher) Class.forName(adapter).getConstructor(BatchDispatcher.class, InboundFileType.class)
                    .newInstance(dispatcher, InboundFileType.DELIVERY_PACKAGE);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new BatchRetrieverDispatcherFactoryException("Cannot create the batch dispatcher adapter " + adapter + ": " + e);
        }
    }

    /** A retriever of the file of that name from the bureau. */
    public BatchReturnRetriever getBatchReturnRetriever(String filename) throws BatchRetrieverDispatcherFactoryException {
        if (filename == null || filename.isEmpty())
            throw new BatchRetrieverDispatcherFactoryException("No file name to retrieve");
        return isLocal() ? new LocalBatchTransfer(filename) : new FTPBatchTransfer(filename);
    }

    /** The setting of the bureau type, else the default. */
    static String setting(String destinationType, String key) throws BatchRetrieverDispatcherFactoryException {
        DestinationConfigManager config = DestinationConfigManager.getInstance();
        String value = config.getPropertyByType(destinationType, key);
        if (value == null)
            value = config.getDefaultProperty(key);
        if (value == null || value.isEmpty())
            throw new BatchRetrieverDispatcherFactoryException("Setting " + config.getDefaultError(key) + " is not set");
        return value;
    }

    private static boolean isLocal() {
        return "LOCAL".equalsIgnoreCase(System.getProperty("batch.transport", "FTP").trim());
    }
}
