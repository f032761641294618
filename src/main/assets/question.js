var L='ABCDE',st={},rev=0,tl=-1,tid=0,fired=0,step=0,fav=0;
var P={hint:'setHintOpen',solution:'setSolutionOpen',passage:'setPassageOpen',formulas:'setFormulasOpen'};
function $(i){return document.getElementById(i)}
function call(n,a){var o=window.Android,k=arguments.length;if(!o||!o[n])return;try{k<2?o[n]():o[n](a)}catch(e){}}
function cls(l,s){st[l]=s;var e=$('c-'+l),o=$('error-id-option-'+l);if(e)e.className='ch'+(s?' '+s:'');if(o)o.className='error-id-option'+(s?' '+s:'')}
function selectAnswer(l){for(var k in st)if(st[k]=='sel')cls(k,'');cls(l,'sel')}
function eliminateAnswer(l){cls(l,'elim')}
function tap(l){if(rev)return;if(st[l]=='sel'){cls(l,'');call('setAnswerNormal',l)}else{selectAnswer(l);call('setAnswerSelected',l)}}
function xt(l){if(rev)return;if(st[l]=='elim'){cls(l,'');call('setAnswerNormal',l)}else{cls(l,'elim');call('setAnswerEliminated',l)}}
function setP(n,o,cb){var e=$(n);if(!e)return;e.className=o?'pnl open':'pnl';if(cb)call(P[n],!!o)}
function tog(n){var e=$(n);if(e)setP(n,e.className.indexOf('open')<0,1)}
function setFav(f){fav=!!(f&&f!='0'&&f!='false');var s=$('star');if(s)s.innerHTML=fav?'&#9733;':'&#9734;'}
function togFav(){setFav(!fav);call('setFavoriteSwitch',fav)}
function initState(h,s,f,p,fo){setP('hint',h);setP('solution',s);setP('passage',p);setP('formulas',fo);setFav(f)}
function showBody(){document.body.classList.remove('hid')}
function pedBtn(){var b=$('walk');if(b){b.className=step>=2?'hid':'';b.innerHTML=step?'Show the solution':'Walk me through it'}}
function initPedagogyMode(u,v){if(typeof v=='string')try{v=JSON.parse(v)}catch(e){v=null}step=v&&v.step?+v.step:0;pedBtn()}
function walk(){if(step>=2)return;step++;setP(step==1?'hint':'solution',1,1);call('setUsedPedagogy',true);call('setPedagogyVars',JSON.stringify({step:step}));pedBtn()}
function fmt(s){var m=Math.floor(s/60);s%=60;return m+':'+(s<10?'0':'')+s}
function stopT(){clearInterval(tid);tid=0}
function draw(){var t=$('timer');if(t)t.innerHTML=fmt(tl)}
function tick(){tl--;if(tl<=0){tl=0;stopT();draw();if(!fired){fired=1;call('onTimerExpired')}}else draw()}
function initTimer(len,el){if(rev)return;stopT();fired=0;tl=Math.max(0,Math.floor(len-el));var t=$('timer');if(t)t.className='';draw();if(tl>0)tid=setInterval(tick,1000);else tick()}
function pauseTimer(){stopT()}
function resumeTimer(){if(tl>0&&!tid)tid=setInterval(tick,1000)}
function initReviewMode(c,col){rev=1;stopT();document.body.classList.add('rev');var e=$('c-'+c);if(e)e.classList.add('ok');for(var k in st)if(st[k]=='sel'&&$('c-'+k))$('c-'+k).style.background=col}
(function(){for(var i=0;i<5;i++)(function(l){var e=$('c-'+l),o=$('error-id-option-'+l),x;st[l]='';
if(e){x=document.createElement('span');x.className='x';x.innerHTML='&times;';e.appendChild(x);e.onclick=function(){tap(l)};x.onclick=function(ev){ev.stopPropagation();xt(l)}}
if(o)o.onclick=function(){tap(l)}})(L.charAt(i))})();
