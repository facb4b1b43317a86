package it.brasabex.automaticcash.protocol.acdenomination;

/**
 * Questa classa restitutuisce il tipo di banconote da utilizzare per l'impostazione della cassa
 */
public class ACDenomination implements DemonitationInterface {
    /**
     * The denomination this entry counts. piece is the number of pieces and is changed in place
     * when entries are merged.
     */
    private IACDenomination IACDenomination;
    private int piece;
    private String name;


    public ACDenomination(IACDenomination IACDenomination, int piece, String name){
        this.IACDenomination = IACDenomination;
        this.piece = piece;
        this.name = name;
    }

    /**
     * Takes the name from the enum, which is empty for notes.
     */
    public ACDenomination(IACDenomination IACDenomination, int piece){
        this(IACDenomination, piece, IACDenomination.getName());
    }

    @Override
    public int getValue() {
        return IACDenomination.getValue();
    }

    /**
     * Indica la tipologia di conversione 
     * @return Tipologia
     */
    @Override
    public String getTypeValue() {
        return IACDenomination.getTypeValue();
    }

    /**
     * Nome della denominazione 
     * @return Il nome con cui e' registrata nelle impostazioni
     */
    @Override
    public String getName() {
        // A null or empty name falls back to the enum name. For note denominations that is "" as
        // well.
        return name == null || name.length() == 0 ? IACDenomination.getName() : this.name;
    }

    public IACDenomination getIACDenomination() {
        return IACDenomination;
    }

    public void setIACDenomination(IACDenomination IACDenomination) {
        this.IACDenomination = IACDenomination;
    }

    public int getPiece() {
        return piece;
    }

    public void setPiece(int piece) {
        this.piece = piece;
    }

    public void setName(String name) {
        this.name = name;
    }
}
