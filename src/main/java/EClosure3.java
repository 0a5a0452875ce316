public final class EClosure3 {

	public int posX, posY;
	public byte tier, group, mode, flags;
	public byte kind;
	public byte index;
	public byte slot, owner;
	public boolean visible;
	public byte rank;
	
	public EClosure3(CowGameCanvas ck, int posX, int posY, byte mode, byte flags, byte group) {
		this.owner = -1;
		this.visible = false;
		this.posX = posX;
		this.posY = posY;
		this.mode = mode;
		this.flags = flags;
		this.kind = 3;
	}
}
