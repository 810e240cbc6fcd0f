/*
 * Builds the greenDAO schema in memory and writes the generated classes to the directory given as
 * the first argument; without that argument main throws ArrayIndexOutOfBoundsException. Every
 * entity is made through entity, so each gets its own autoincrement id before any other property.
 * parentAndChildren then links each level of the wallet tree, and Wallet gets one link to
 * CurrencyType. ExchangeRate, TxHistory and PairedDevice have no links to other entities.
 */
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * Build-time program: greenDAO's generator writes com.ralnoto.entity from this schema.
 * The wallet tree is HDWallet > Account > Chain > Address; each child keeps its parent's id, and
 * each to-many list comes sorted by the child's index. Wallet rows are generated from that tree.
 */
public class WalletSchema {
    public static void main(String[] args) throws Exception {
        // Version 1; DbOpenHelper's upgrade drops and recreates every table, so raising this
        // number empties all stored data.
        Schema schema = new Schema(1, "com.ralnoto.entity");

        Entity hdWallet = entity(schema, "HDWallet");
        hdWallet.addStringProperty("coinType");

        Entity account = entity(schema, "Account");
        // Indices are text, so a to-many list's ascending order is by text: "10" comes before "2".
        Property accountIndex = account.addStringProperty("accountIndex").getProperty();
        parentAndChildren(hdWallet, account, "hdWallet", "accounts", accountIndex);

        Entity chain = entity(schema, "Chain");
        Property chainIndex = chain.addStringProperty("chainIndex").getProperty();
        parentAndChildren(account, chain, "account", "chains", chainIndex);

        Entity address = entity(schema, "Address");
        Property addressIndex = address.addStringProperty("addressIndex").getProperty();
        address.addStringProperty("value");
        parentAndChildren(chain, address, "chain", "addresses", addressIndex);

        Entity currencyType = entity(schema, "CurrencyType");
        currencyType.addStringProperty("coinType");
        // notNull makes greenDAO generate primitive boolean and int fields here; properties
        // without it stay boxed and may be null.
        currencyType.addBooleanProperty("enable").notNull();
        currencyType.addIntProperty("orderNumber").notNull();

        Entity wallet = entity(schema, "Wallet");
        wallet.addStringProperty("coinType");
        wallet.addIntProperty("keyIndex");   // null on the placeholder of a coin with no address
        wallet.addStringProperty("keyId");
        wallet.addStringProperty("label");
        wallet.addStringProperty("address");
        wallet.addStringProperty("currency");
        Property currencyTypeId = wallet.addLongProperty("currencyTypeId").getProperty();
        wallet.addToOne(currencyType, currencyTypeId, "currencyType");

        Entity exchangeRate = entity(schema, "ExchangeRate");
        exchangeRate.addStringProperty("coinType");
        exchangeRate.addDoubleProperty("rates").notNull();

        Entity txHistory = entity(schema, "TxHistory");
        txHistory.addStringProperty("coinType");
        txHistory.addStringProperty("address");

        Entity pairedDevice = entity(schema, "PairedDevice");
        pairedDevice.addStringProperty("appId");
        pairedDevice.addStringProperty("deviceName");

        new DaoGenerator().generateAll(schema, args[0]);
    }

    private static Entity entity(Schema schema, String name) {
        Entity entity = schema.addEntity(name);
        // With SQLite AUTOINCREMENT, the ids of deleted rows are not handed out again.
        entity.addIdProperty().autoincrement();
        return entity;
    }

    /** child.parentId, child.getParent() and parent.getChildren() sorted by the child's index. */
    private static void parentAndChildren(Entity parent, Entity child, String parentName,
                                          String childrenName, Property childIndex) {
        // The key is named from parentName, for instance "hdWallet" gives hdWalletId; the to-one
        // and the to-many both join on this one column.
        Property parentId = child.addLongProperty(parentName + "Id").getProperty();
        child.addToOne(parent, parentId, parentName);
        parent.addToMany(child, parentId, childrenName).orderAsc(childIndex);
    }
}
