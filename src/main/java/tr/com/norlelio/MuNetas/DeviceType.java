/*
 * Pairs a numeric device type id with a symbol string and a localized name that is resolved once,
 * at construction, from MainActivity.self's string resources.
 */
package tr.com.norlelio.MuNetas;

public class DeviceType {
    private int id;
    private String name;
    private String symbol;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Ids 0 to 4 select the general, keychain, wallet, PC and case strings; any other id, such as
     * 7 or -1, falls back to the general string.
     */
    private void setName() {
        switch (this.id) {
            case 0:
                this.name = MainActivity.self.getApplicationContext().getString(R.string.device_type_general);
                break;
            case 1:
                this.name = MainActivity.self.getApplicationContext().getString(R.string.device_type_keychain);
                break;
            case 2:
                this.name = MainActivity.self.getApplicationContext().getString(R.string.device_type_wallet);
                break;
            case 3:
                this.name = MainActivity.self.getApplicationContext().getString(R.string.device_type_pc);
                break;
            case 4:
                this.name = MainActivity.self.getApplicationContext().getString(R.string.device_type_case);
                break;
            default:
                this.name = MainActivity.self.getApplicationContext().getString(R.string.device_type_general);
                break;
        }
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * id must be assigned before setName, which switches on it, and MainActivity.self must exist
     * at that point.
     */
    DeviceType(int id, String symbol) {
        this.id = id;
        setName();
        this.symbol = symbol;
    }
}
