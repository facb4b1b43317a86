package it.brasabex.automaticcash.protocol.acdenomination;

/**
 * Questa classa restitutuisce il tipo di banconote da utilizzare per l'impostazione della cassa
 */
public enum IACDenomination implements DemonitationInterface {
    E0D01(1), //Centesimo da euro
    E0D02(2), //Centesimo da euro
    E0D05(5), //Centesimo da euro
    E0D10(10), // 10 Centesimo da euro
    E0D20(20), // 20 Centesimo da euro
    E0D50(50), // 50 Centesimo da euro
    E001(100), //1 euro
    E002(200), //2 euro
    E005(500), // 5 euro
    E010(1000), //10 euro
    E020(2000), //20 euro
    E050(5000), //50 euro
    E100(10000), //100 euro
    E200(20000), //200 euro
    E500(50000); //500 euro


    /**
     * Value in euro cents, e.g. E010 is 1000.
     */
    private final int value;
    private final String typeValue;

    IACDenomination(int value){
        this.value = value;
        // Every constant is in euros.
        this.typeValue = "EUR";
    }

    /**
     * Restituisce l'enum dal valore in centesimi
     * @param amount Valore in centesimi
     * @return Enum corrispondente
     */
    public static IACDenomination getEnumByValue(int amount){
        // Amount 1 and any unmatched amount, including 0 or negatives, both return E0D01. A caller
        // cannot tell an unknown value from one cent.
        switch (amount){
            case 2: return E0D02;
            case 5: return E0D05;
            case 10: return E0D10;
            case 20: return E0D20;
            case 50: return E0D50;
            case 100: return E001;
            case 200: return E002;
            case 500: return E005;
            case 1000: return E010;
            case 2000: return E020;
            case 5000: return E050;
            case 10000: return E100;
            case 20000: return E200;
            case 50000: return E500;
            case 1:
            default: return E0D01;
        }
    }

    /**
     * Restituisce il valore della denominazione in centesimi
     * @return Valore della deniminazione
     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     * Indica la tipologia di conversione
     * @return Tipologia
     */
    @Override
    public String getTypeValue() {
        return typeValue;
    }

    /**
     * Nome della denominazione
     * @return Il nome con cui e' registrata nelle impostazioni
     */
    @Override
    public String getName() {
        // Only coins up to 200 cents have a settings name, "moneta_<cents>". Note denominations
        // return "", and Hopper relies on that to skip them.
        switch (getEnumByValue(getValue())){
            case E0D01:
                return "moneta_1";
            case E0D02:
                return "moneta_2";
            case E0D05:
                return "moneta_5";
            case E0D10:
                return "moneta_10";
            case E0D20:
                return "moneta_20";
            case E0D50:
                return "moneta_50";
            case E001:
                return "moneta_100";
            case E002:
                return "moneta_200";
            case E005:
            case E010:
            case E020:
            case E050:
            case E100:
            case E200:    
            case E500:
            default: return "";
        }
    }
}
