/*
 * Keeps two address lists in outside config objects: parser addresses in the connector config and
 * AI addresses in the AI config. Add and remove log the address, then delegate to the matching
 * config. Refresh works out the difference between the stored list and a supplied list and applies
 * removals before additions, which brings the stored list in line with the supplied one. The read
 * methods return whatever the config returns. One instance is created when the class initializes
 * and is handed out by getInstance.
 */
package com.solberix.plugin.conversation.service.ops;

import com.solberix.plugin.conversation.connector.config.FineOpsConnectorConfig;
import com.solberix.plugin.conversation.connector.config.OpsConnectorConfig;
import com.solberix.plugin.conversation.service.OpsOperationService;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.Collection;
import java.util.List;

public class FineOpsOperationService implements OpsOperationService {
    /**
     * Both config handles are fetched once, when the single instance is built, and are shared by
     * every later call.
     */
    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();
    private final OpsConnectorConfig connectorConfig = FineOpsConnectorConfig.getInstance();
    
    @Override
    public void addFineChatBIParserAddress(String address) {
        FineLoggerFactory.getLogger().info("Adding FineChat BI Parser Address: " + address);
        connectorConfig.addAddress(address);

    }

    @Override
    public void removeFineChatBIParserAddress(String address) {
        FineLoggerFactory.getLogger().info("Removing FineChat BI Parser Address: " + address);
        connectorConfig.removeAddress(address);
    }

    @Override
    public void refreshFineChatBIParserAddress(List<String> currentAddressList) {
        List<String> addressList = connectorConfig.getAddressList();
        FineLoggerFactory.getLogger().info("Refreshing FineChat BI Parser Address List: " + currentAddressList);
        FineLoggerFactory.getLogger().info("Current Address List: " + addressList);
        // isEqualCollection compares elements with their counts and ignores order, so stored [a,b]
        // against supplied [b,a] changes nothing.
        if (!CollectionUtils.isEqualCollection(addressList, currentAddressList)) {
            // subtract keeps counts and builds new collections, so the loops below do not iterate
            // the config's own list while it changes. For example, stored [a,b,c] and supplied
            // [b,d] give toRemove [a,c] and toAdd [d].
            Collection<String> toRemove = CollectionUtils.subtract(addressList, currentAddressList);
            Collection<String> toAdd = CollectionUtils.subtract(currentAddressList, addressList);
            for (String address : toRemove) {
                connectorConfig.removeAddress(address);
            }
            for (String address : toAdd) {
                 connectorConfig.addAddress(address);
            }
        }
    }

    @Override
    public List<String> getFineChatBIParserAddressList() {
        return connectorConfig.getAddressList();
    }

    @Override
    public void addFineAIAddress(String address) {
        FineLoggerFactory.getLogger().info("Adding FineAI Address: " + address);
        fineAIConfig.addFineAIAddress(address);
    }

    @Override
    public void removeFineAIAddress(String address) {
       FineLoggerFactory.getLogger().info("Removing FineAI Address: " + address);
       fineAIConfig.removeFineAIUrlAddress(address);
    }

    @Override
    public void refreshFineAIAddress(List<String> currentAddressList) {
        FineLoggerFactory.getLogger().info("Refreshing FineAI Address List: " + currentAddressList);
        // Same diff-and-apply steps as the parser refresh, run against the AI config; only the
        // order of the two log lines differs.
        List<String> addressList = fineAIConfig.getAddressList();
        FineLoggerFactory.getLogger().info("Current FineAI Address List: " + addressList);
        if (!CollectionUtils.isEqualCollection(addressList, currentAddressList)) {
            Collection<String> toRemove = CollectionUtils.subtract(addressList, currentAddressList);
            Collection<String> toAdd = CollectionUtils.subtract(currentAddressList, addressList);
            for (String address : toRemove) {
                fineAIConfig.removeFineAIUrlAddress(address);
            }
            for (String address : toAdd) {
                fineAIConfig.addFineAIAddress(address);
            }
        }
    }

    @Override
    public List<String> getFineAIAddressList() {
        return fineAIConfig.getAddressList();
    }

    /**
     * Building this instance runs the field initializers above, so both config singletons are
     * resolved when the class loads.
     */
    private static final FineOpsOperationService INSTANCE= new FineOpsOperationService();
    public static FineOpsOperationService getInstance(){
        return INSTANCE;
    }   
}
