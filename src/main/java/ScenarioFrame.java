/**
 * Фрейм сценария: фон, тип, варианты с текстами и параметры переходов
 */
public final class ScenarioFrame
{
    /** номер фрейма */
    public int frameNumber;

    /** символ фона фрейма */
    public int imageId;

    /** тип фрейма */
    public int type;

    /** количество вариантов */
    public int optionCount;

    /** номера значков: по два на вариант - текста и текста результата */
    public int[] codes;

    /** параметры: переходы и маски слоёв */
    public int[] params;

    /** тексты вариантов */
    public int[][][] optionTexts;

    /** тексты результатов вариантов */
    public int[][][] optionSubTexts;

    public ScenarioFrame(int frameNumber, int imageId, int type, int optionCount, int codeCount)
    {
        this.frameNumber = frameNumber;
        this.imageId = imageId;
        this.type = type;
        this.optionCount = optionCount;
        codes = new int[optionCount * 2];
        params = new int[codeCount];
        optionTexts = new int[optionCount][][];
        optionSubTexts = new int[optionCount][][];
    }
}
