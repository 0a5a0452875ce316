public final class EClosure {

	public byte type, state;
	
	public byte level = 0;
	
	public int posX, posY;
	
	public EClosure(CowGameCanvas ck, int posX, int posY, byte type, byte level) {
		this.posX = posX;
		this.posY = posY;
		this.type = type;
		this.level = level;
		this.state = 0;
	}
}
