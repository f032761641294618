var LETTERS='ABCDE',choiceStates={},reviewMode=0,secondsLeft=-1,timerId=0,expiryReported=0,pedagogyStep=0,favorite=0;
var PANEL_SETTERS={hint:'setHintOpen',solution:'setSolutionOpen',passage:'setPassageOpen',formulas:'setFormulasOpen'};
function $(i){return document.getElementById(i)}
function call(n,a){var o=window.Android,k=arguments.length;if(!o||!o[n])return;try{k<2?o[n]():o[n](a)}catch(e){}}
function setChoiceState(l,s){choiceStates[l]=s;var e=$('c-'+l),o=$('error-id-option-'+l);if(e)e.className='ch'+(s?' '+s:'');if(o)o.className='error-id-option'+(s?' '+s:'')}
function selectAnswer(l){for(var k in choiceStates)if(choiceStates[k]=='sel')setChoiceState(k,'');setChoiceState(l,'sel')}
function eliminateAnswer(l){setChoiceState(l,'elim')}
function toggleSelected(l){if(reviewMode)return;if(choiceStates[l]=='sel'){setChoiceState(l,'');call('setAnswerNormal',l)}else{selectAnswer(l);call('setAnswerSelected',l)}}
function toggleEliminated(l){if(reviewMode)return;if(choiceStates[l]=='elim'){setChoiceState(l,'');call('setAnswerNormal',l)}else{setChoiceState(l,'elim');call('setAnswerEliminated',l)}}
function setPanelOpen(n,o,cb){var e=$(n);if(!e)return;e.className=o?'pnl open':'pnl';if(cb)call(PANEL_SETTERS[n],!!o)}
function togglePanel(n){var e=$(n);if(e)setPanelOpen(n,e.className.indexOf('open')<0,1)}
function setFavorite(f){favorite=!!(f&&f!='0'&&f!='false');var s=$('star');if(s)s.innerHTML=favorite?'&#9733;':'&#9734;'}
function toggleFavorite(){setFavorite(!favorite);call('setFavoriteSwitch',favorite)}
function initState(hintOpen,solutionOpen,isFavorite,passageOpen,formulasOpen){setPanelOpen('hint',hintOpen);setPanelOpen('solution',solutionOpen);setPanelOpen('passage',passageOpen);setPanelOpen('formulas',formulasOpen);setFavorite(isFavorite)}
function showBody(){document.body.classList.remove('hid')}
function updateWalkButton(){var b=$('walk');if(b){b.className=pedagogyStep>=2?'hid':'';b.innerHTML=pedagogyStep?'Show the solution':'Walk me through it'}}
function initPedagogyMode(usedPedagogy,pedagogyVars){if(typeof pedagogyVars=='string')try{pedagogyVars=JSON.parse(pedagogyVars)}catch(e){pedagogyVars=null}pedagogyStep=pedagogyVars&&pedagogyVars.step?+pedagogyVars.step:0;updateWalkButton()}
function walk(){if(pedagogyStep>=2)return;pedagogyStep++;setPanelOpen(pedagogyStep==1?'hint':'solution',1,1);call('setUsedPedagogy',true);call('setPedagogyVars',JSON.stringify({step:pedagogyStep}));updateWalkButton()}
function formatTime(s){var m=Math.floor(s/60);s%=60;return m+':'+(s<10?'0':'')+s}
function stopTimer(){clearInterval(timerId);timerId=0}
function drawTimer(){var t=$('timer');if(t)t.innerHTML=formatTime(secondsLeft)}
function tick(){secondsLeft--;if(secondsLeft<=0){secondsLeft=0;stopTimer();drawTimer();if(!expiryReported){expiryReported=1;call('onTimerExpired')}}else drawTimer()}
function initTimer(length,elapsed){if(reviewMode)return;stopTimer();expiryReported=0;secondsLeft=Math.max(0,Math.floor(length-elapsed));var t=$('timer');if(t)t.className='';drawTimer();if(secondsLeft>0)timerId=setInterval(tick,1000);else tick()}
function pauseTimer(){stopTimer()}
function resumeTimer(){if(secondsLeft>0&&!timerId)timerId=setInterval(tick,1000)}
function initReviewMode(correctLetter,chosenColor){reviewMode=1;stopTimer();document.body.classList.add('rev');var e=$('c-'+correctLetter);if(e)e.classList.add('ok');for(var k in choiceStates)if(choiceStates[k]=='sel'&&$('c-'+k))$('c-'+k).style.background=chosenColor}
(function(){for(var i=0;i<5;i++)(function(l){var e=$('c-'+l),o=$('error-id-option-'+l),x;choiceStates[l]='';
if(e){x=document.createElement('span');x.className='x';x.innerHTML='&times;';e.appendChild(x);e.onclick=function(){toggleSelected(l)};x.onclick=function(ev){ev.stopPropagation();toggleEliminated(l)}}
if(o)o.onclick=function(){toggleSelected(l)}})(LETTERS.charAt(i))})();
